/*
 * Holds one client record, including links to a client company and an insurer by id and by display
 * name.
 */
package DataClass;

public class ClientData {

    public int id, storeID, companyID, clientCompanyID, clientSeguradoraID;
    public String name, address, contact, email, nuit, seguradoraNum, clientCompanyName, clientSeguradoraName;

    /**
     * storeID and companyID are not constructor parameters, so callers set them afterwards; the
     * parties test does this before insertClient.
     */
    public ClientData(int id, String name, String address, String contact, String email, String nuit,
            int clientCompanyID, int clientSeguradoraID, String seguradoraNum, String clientCompanyName, String clientSeguradoraName) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.contact = contact;
        this.email = email;
        this.nuit = nuit;
        this.clientCompanyID = clientCompanyID;
        this.clientSeguradoraID = clientSeguradoraID;
        this.seguradoraNum = seguradoraNum;
        this.clientCompanyName = clientCompanyName;
        this.clientSeguradoraName = clientSeguradoraName;
    }
}
