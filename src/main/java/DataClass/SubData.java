/*
 * Subscription record; the tests compare start_date and end_date with encrypted date text.
 */
package DataClass;

public class SubData {

    public int sub_id, company_id;
    public String start_date, end_date, pkg;
    public boolean subscriber;
}
