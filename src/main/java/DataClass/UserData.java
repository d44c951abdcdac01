/*
 * Plain user account record, filled before createUser and returned by login.
 */
package DataClass;

public class UserData {

    public int id, lang, fontSize, companyId, storeId, type;
    public String email, pass, name, contact;
    public boolean isSuperAdmin;
}
