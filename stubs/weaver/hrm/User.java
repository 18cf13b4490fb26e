// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.hrm;

/**
 * Stand-in for the host platform's signed-in user: the person's id (hrmresource.id) and language.
 */
public class User {

    private final int uid;

    private final int language = 7;

    public User(int uid) {
        this.uid = uid;
    }

    public int getUID() {
        return uid;
    }

    public int getLanguage() {
        return language;
    }
}
