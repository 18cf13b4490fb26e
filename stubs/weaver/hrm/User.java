// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.hrm;

/**
 * Stand-in for the host platform's signed-in user: the person's id (hrmresource.id) and language.
 */
public class User {

    private int uid;

    private int language = 7;

    public User() {
    }

    public User(int uid) {
        this.uid = uid;
    }

    public int getUID() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
}
