/*
 * Holds one order row as parsed from the new-orders reply, with every field kept as the server's
 * string; NewOrdersFragment fills it through the setters and its search reads the merchant name
 * back.
 */
package com.brivilor.delivery;

public class OrderItem {
    /**
     * Each field stays null until its setter runs; the fragment's parse loop sets all fourteen for
     * every row it builds.
     */
    private String orderId;
    /**
     * The only field the search reads; it is lowercased there, so it must be non-null for every
     * row in fetchedOrders.
     */
    private String merchantName;
    private String merchantContact;
    /**
     * For this name and the three time fields, the fragment stores "Waiting" in place of an empty
     * server value.
     */
    private String deliveryExecutiveName;
    private String acceptedTime;
    /**
     * Kept as text and never parsed into a number here.
     */
    private String orderAmount;
    private String pickedTime;
    private String deliveredTime;
    private String referenceNo;
    private String destinationZone;
    private String created;
    private String deStatus;
    private String paymentMode;
    /**
     * Stored as received from the salik key of the reply.
     */
    private String salik;

    public String getDestinationZone() {
        return destinationZone;
    }

    public void setDestinationZone(String destinationZone) {
        this.destinationZone = destinationZone;
    }

    public String getDeliveryExecutiveName() {
        return deliveryExecutiveName;
    }

    public void setDeliveryExecutiveName(String deliveryExecutiveName) {
        this.deliveryExecutiveName = deliveryExecutiveName;
    }

    public String getMerchantContact() {
        return merchantContact;
    }

    public void setMerchantContact(String merchantContact) {
        this.merchantContact = merchantContact;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(String acceptedTime) {
        this.acceptedTime = acceptedTime;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getDeliveredTime() {
        return deliveredTime;
    }

    public void setDeliveredTime(String deliveredTime) {
        this.deliveredTime = deliveredTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPickedTime() {
        return pickedTime;
    }

    public void setPickedTime(String pickedTime) {
        this.pickedTime = pickedTime;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getDeStatus() {
        return deStatus;
    }

    public void setDeStatus(String deStatus) {
        this.deStatus = deStatus;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getSalik() {
        return salik;
    }

    public void setSalik(String salik) {
        this.salik = salik;
    }
}
