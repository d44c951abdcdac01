/*
 * Holds subscription package names, the trial length in days, a flag, the image store folder, and
 * nested classes that each carry one database table name. Every member is an instance field, so
 * readers create a Constants object. The nested classes are non-static inner classes, so each one
 * needs an enclosing instance.
 */
package ElreRix;

public class Constants {

    public String plusPkg = "plus";
    public String enterprisePkg = "enterprise";
    /**
     * The subscription test expects a new installation's trial to end this many days after today.
     */
    public int freeTrialPeriod = 30; // days
    public boolean enableSubscriptionDateEncryption = true;
    /**
     * Read from the imagestore.dir property when the object is created. The relative default
     * resolves against the working directory.
     */
    public String imageStoreDir = System.getProperty("imagestore.dir", "image-store");

    /**
     * Each nested class exposes only table_name. Reaching one takes instances at every level, for
     * example constants.new DBConstants().new TableCart().table_name gives cart.
     */
    public class DBConstants {

        public class TableCategory {

            public String table_name = "category";
        }

        public class TableClient {

            public String table_name = "client";
        }

        public class TableUser {

            public String table_name = "user";
        }

        public class TableStockItems {

            public String table_name = "stock_items";
        }

        public class TableSubscriptionCompany {

            public String table_name = "subscription_company";
        }

        public class TableSubscriptionStore {

            public String table_name = "subscription_store";
        }

        public class TableSupplier {

            public String table_name = "supplier";
        }

        public class TableLoginSession {

            public String table_name = "login_session";
        }

        public class TableDeliveryNote {

            public String table_name = "delivery_note";
        }

        public class TableCart {

            public String table_name = "cart";
        }

        public class TableSoldItems {

            public String table_name = "sold_items";
        }

        public class TableCompany {

            public String table_name = "company";
        }

        public class TableStore {

            public String table_name = "store";
        }

        public class TableVendorShift {

            public String table_name = "vendor_shift";
        }

        public class TableWarehouseStock {

            public String table_name = "warehouse_stock";
        }

        public class TableWarehouse {

            public String table_name = "warehouse";
        }
    }
}
