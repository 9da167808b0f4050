/*
 * Carries one payment's amount, thirteen string fields and a map of extra string pairs, and
 * travels between components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same order: amount, then the thirteen strings in declaration order, then the map's size
 * followed by each key and value. The accessors only read or assign fields, with no checks.
 */
package in.dortarix.godel.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/** The payment that the host hands to the browser, as GodelTracker records it. */
public class PaymentDetails implements Parcelable {

    /** Not final: GodelTracker.resetSingleton clears it with the tracker. */
    public static Parcelable.Creator<PaymentDetails> CREATOR = new Parcelable.Creator<PaymentDetails>() {
        // Rebuilds through the Parcel constructor, which reads exactly what writeToParcel wrote.
        @Override
        public PaymentDetails createFromParcel(Parcel in) {
            return new PaymentDetails(in);
        }

        @Override
        public PaymentDetails[] newArray(int size) {
            // Slots start as null; the reader fills them.
            return new PaymentDetails[size];
        }
    };

    private double amount;
    private String clientId;
    private String orderId;
    private String transactionId;
    private String bank;
    private String cardToken;
    private String cardBrand;
    private String lastFourDigitsOfCard;
    private String customerEmail;
    private String customerPhoneNumber;
    private String displayNote;
    private String merchantId;
    private String remarks;
    private String status;
    /**
     * Starts as an empty map, so a default instance parcels a size of 0; setExtraParams replaces
     * it by reference, and writeToParcel needs it to be non-null.
     */
    private Map<String, String> extraParams = new HashMap<String, String>();

    /**
     * Leaves amount at 0.0, every string null and the map empty.
     */
    public PaymentDetails() {
    }

    /**
     * Reads must follow writeToParcel step for step: one field out of place shifts every later
     * read, e.g. reading orderId before clientId would swap the two values.
     */
    protected PaymentDetails(Parcel in) {
        amount = in.readDouble();
        clientId = in.readString();
        orderId = in.readString();
        transactionId = in.readString();
        bank = in.readString();
        cardToken = in.readString();
        cardBrand = in.readString();
        lastFourDigitsOfCard = in.readString();
        customerEmail = in.readString();
        customerPhoneNumber = in.readString();
        displayNote = in.readString();
        merchantId = in.readString();
        remarks = in.readString();
        status = in.readString();
        // The stored size counts the pairs left to read; e.g. a size of 2 reads key, value, key,
        // value, and a size of 0 reads nothing. A key read twice keeps the later value.
        for (int i = in.readInt(); i > 0; i--) {
            extraParams.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amount);
        dest.writeString(clientId);
        dest.writeString(orderId);
        dest.writeString(transactionId);
        dest.writeString(bank);
        dest.writeString(cardToken);
        dest.writeString(cardBrand);
        dest.writeString(lastFourDigitsOfCard);
        dest.writeString(customerEmail);
        dest.writeString(customerPhoneNumber);
        dest.writeString(displayNote);
        dest.writeString(merchantId);
        dest.writeString(remarks);
        dest.writeString(status);
        // The size goes first so the reader knows how many pairs follow; HashMap order is
        // unspecified, but the reader only puts pairs back into a map, so the order doesn't
        // matter.
        dest.writeInt(extraParams.size());
        for (Map.Entry<String, String> entry : extraParams.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors, which fits here since only a double, an
        // int and strings are written.
        return 0;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getLastFourDigitsOfCard() {
        return lastFourDigitsOfCard;
    }

    public void setLastFourDigitsOfCard(String lastFourDigitsOfCard) {
        this.lastFourDigitsOfCard = lastFourDigitsOfCard;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public String getDisplayNote() {
        return displayNote;
    }

    public void setDisplayNote(String displayNote) {
        this.displayNote = displayNote;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in the next
     * writeToParcel.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
