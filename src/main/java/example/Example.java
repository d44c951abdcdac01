/*
 * Runs one sale end to end against the configured database. It creates a company, a store and a
 * cashier, logs in, stocks two items while filling the cart table model, numbers the document,
 * stores the cart and its sold items, and prints the remaining stock. The millisecond suffix keeps
 * the company name and login email new on each run; a repeated email would make createUser return
 * -2.
 */
package example;

import DataClass.CartData;
import DataClass.ItemData;
import DataClass.UserData;
import ElreRix.DBFunctions;
import ElreRix.Language;
import ElreRix.ServerLessDBFunctions;

import javax.swing.table.DefaultTableModel;

public class Example {

    public static void main(String[] args) {
        DBFunctions db = new DBFunctions();
        String run = Long.toString(System.currentTimeMillis());

        int companyID = db.createCompany("Example Shop " + run, "", 0, "retail", "400100200", false, new Language());
        int storeID = db.createStore("Main street 1", 80, "80mm", "", companyID, true, 0, 0, 4, false, "shop@example.com", "MZ", new Language());

        UserData user = new UserData();
        user.email = "cashier" + run + "@example.com";
        user.pass = "secret";
        user.name = "Cashier";
        user.companyId = companyID;
        user.storeId = storeID;
        db.createUser(user);
        UserData cashier = db.login(user.email, "secret");
        System.out.println("Logged in as user " + cashier.id + " of store " + storeID);

        // Column order matters: register_soldItems and the local deduction read id from column 0,
        // quantity from column 4 and type from column 6.
        DefaultTableModel cartList = new DefaultTableModel(new String[]{"id", "barcode", "desc", "price", "qty", "total", "type"}, 0);
        String[][] stock = {{"1001", "Rice 1kg", "20"}, {"1002", "Sugar 1kg", "15"}};
        for (String[] s : stock) {
            ItemData item = new ItemData();
            item.barcode = s[0];
            item.desc = s[1];
            item.category = "Grocery";
            item.costPrice = 50;
            item.sellingPrice = 80;
            item.curQty = Integer.parseInt(s[2]);
            item.storeID = storeID;
            item.id = db.insertItem(item);
            // Each row sells 3 at 80.0, giving a line total of 240.0; the two lines make the 480
            // cart total set below.
            cartList.addRow(new Object[]{item.id, item.barcode, item.desc, 80.0, 3, 240.0, 0});
        }

        String timeStamp = "2026-12-17 10:00:00";
        // Returns the next document number for doc type 0 as an integer string and a display
        // string using the first prefix; in the sales test a fresh store gets 1 and a
        // year-prefixed FR/1.
        String[] docNumber = db.getNewID_Int_and_String(storeID, 0, timeStamp, new String[]{"FR", "FT"});
        CartData cart = new CartData();
        cart.cart_saleDate = timeStamp;
        cart.cart_receipt = docNumber[1];
        // The integer form is parsed back so the cart stores it as a number.
        cart.receipt_id_integer = Integer.parseInt(docNumber[0]);
        cart.cart_totalPrice = 480;
        cart.cart_totalPaid = 480;
        cart.vendor_id = cashier.id;
        cart.store_id = storeID;
        int cartID = db.insertCart(cart);
        // Passing a local store lets the sale also deduct local stock counts; the sales test shows
        // server quantities falling by the amount sold, here 3 each.
        db.register_soldItems(cartList, cartID, storeID, new ServerLessDBFunctions());
        System.out.println("Sold cart " + cartID + " as " + docNumber[1]);

        for (ItemData item : db.getStockItems(storeID, 0, 0, 0, false, 0)) {
            System.out.println(item.desc + ": " + item.curQty + " left");
        }
    }
}
