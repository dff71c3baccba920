package com.brivilor.delivery;

/**
 * Carries one delivery order as plain strings, exactly as received, for OrderListAdapter to
 * display and act on. Every field is optional here, though the adapter relies on some of them
 * being set.
 */
public class Order {

    String referenceNo;
    /**
     * The adapter treats "0" as prepaid and any other value as cash on delivery, and it calls
     * equals on this value, so it must be set before a row is bound.
     */
    String paymentType;
    /**
     * The adapter dials this number with a fixed prefix prepended.
     */
    String mobile;
    /**
     * Copied into the adapter's noSalik field and sent as no_salik with each status change.
     */
    String salik;
    String orderId;
    String placedTime;
    String pickedTime;
    String deliveredTime;
    String acceptedTime;
    /**
     * Shown only for cash on delivery; prepaid rows display 0.00 instead.
     */
    String orderAmount;
    /**
     * May be null, in which case the row shows NA.
     */
    String merchantName;
    String deliveryAddress;
    /**
     * Decides the row's next step: PLACED, ACCEPTED and PICKED get an action button, while
     * DELIVERED and any other value do not. Must be non-null when the row is bound.
     */
    String status;


    public Order(){
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }


    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(String acceptedTime) {
        this.acceptedTime = acceptedTime;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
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

    public void ignorePickupAddress(String pickupAddress) {
    }

    public String getPlacedTime() {
        return placedTime;
    }

    public void setPickedTime(String pickedTime) {
        this.pickedTime = pickedTime;
    }

    public String getStatus() {
        return status;
    }

    public void setPlacedTime(String placedTime) {
        this.placedTime = placedTime;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getSalik() {
        return salik;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setSalik(String salik) {
        this.salik = salik;
    }
}
