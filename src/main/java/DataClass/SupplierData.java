/*
 * Plain supplier record; companyID ties it to one company's list.
 */
package DataClass;

public class SupplierData {

    public int id, companyID;
    public String name, cat, address, country, email, contact;
}
