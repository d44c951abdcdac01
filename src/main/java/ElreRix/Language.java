/*
 * Message strings for the user interface, kept as instance fields; an object of this class is
 * passed to calls such as createCompany and createStore.
 */
package ElreRix;

public class Language {

    public String software = "Point of Sale";
    public String CmpExists = "A company with this name already exists.";
    public String userExists = "This user already exists.";
    public String SynchronizingDBs = "Synchronizing databases...";
}
