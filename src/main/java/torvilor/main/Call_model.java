/*
 * Holds one public string id, which stays null unless the constructor sets it.
 */
package torvilor.main;

public class Call_model {

    public String id;
    public Call_model(){

    }

    public Call_model(String id) {
        super();
        this.id = id;
    }

}
