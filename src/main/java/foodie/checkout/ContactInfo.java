/*
 * Holds one customer's contact and billing details in mutable public fields and turns them into a
 * JSON request body. toJSON nests the address fields under an "address" key beside a fixed
 * "assortment_groups" value and the caller's availability flag, and adds company and payment keys
 * only for company customers. equals compares the same data field by field; country is compared
 * but never serialized, and state is neither serialized nor compared.
 */
package foodie.checkout;

import foodie.models.PaymentMethod;

import org.json.JSONObject;

public class ContactInfo {
    public String name = "";
    public String street = "";
    public String apt = "";
    public String zip = "";
    public String city = "";
    public String country = "";
    public String email = "";
    public String phone = "";
    public String state = "";
    public boolean company_customer = false;
    public String business_id = "";
    public String company_name = "";
    /**
     * Stays null until assigned. For a company customer toJSON reads it, so a null here is caught
     * and makes toJSON return null; equals dereferences it too.
     */
    public PaymentMethod payment_method = null;
    public String invoice_number = "";

    public String toJSON(boolean checkAvailibility, boolean sendBillingInfo) {
        JSONObject jsonObject = new JSONObject();
        JSONObject addressObject = new JSONObject();
        try {
            jsonObject.put("assortment_groups", "all");
            jsonObject.put("check_availability", checkAvailibility);

            addressObject.put("name", this.name);
            addressObject.put("part_street", this.street);
            addressObject.put("part_building", this.apt);
            addressObject.put("zip", this.zip);
            addressObject.put("city", this.city);
            addressObject.put("email", this.email);
            addressObject.put("phone", this.phone);
            if (company_customer) {
                addressObject.put("company_customer", this.company_customer);
                addressObject.put("company_name", this.company_name);
                addressObject.put("business_id", this.business_id);
                addressObject.put("payment_method", payment_method.type);
                // invoice_number is sent only when the method is INVOICED; other methods omit the
                // key.
                if (payment_method.method.equals(PaymentMethod.Method.INVOICED)) {
                    addressObject.put("invoice_number", this.invoice_number);
                }
                addressObject.put("send_billing_info", sendBillingInfo);
            }
            jsonObject.put("address", addressObject);
        } catch (Exception e) {
            // Any exception while building, such as one from a null payment_method, yields null
            // instead of a string, so callers must check for null.
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Overloads rather than overrides Object.equals, so collections still compare by identity.
     * Company fields count only when this instance is a company customer, and & evaluates every
     * comparison even after one fails.
     */
    public boolean equals(ContactInfo ci) {
        boolean eq = company_customer == ci.company_customer;
        if (company_customer) {
            eq = eq & company_name.equals(ci.company_name)
                    & business_id.equals(ci.business_id)
                    & payment_method.equals(ci.payment_method)
                    & invoice_number.equals(ci.invoice_number);
        }
        return eq
                & name.equals(ci.name)
                & street.equals(ci.street)
                & apt.equals(ci.apt)
                & zip.equals(ci.zip)
                & city.equals(ci.city)
                & country.equals(ci.country)
                & email.equals(ci.email)
                & phone.equals(ci.phone);
    }

}
