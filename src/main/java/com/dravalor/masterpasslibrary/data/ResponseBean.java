/*
 * Serializable holder for one payment request: amount and currency strings, merchant and
 * description text, tip, VAS and extra-reference values, address and contact request flags, an
 * account list, and the paRes string set by the JavaScript bridge objects. It is passed between
 * activities as the "product" Intent extra, so every object it references, including ExtraInput,
 * AmountOptions, each Account and the List itself, must be serializable when the Intent is sent.
 * The accessors only store and return references; nothing is validated, parsed or copied.
 */
package com.dravalor.masterpasslibrary.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import app.model.AmountOptions;
import app.model.ExtraInput;
import app.model.Account;

public class ResponseBean implements Serializable {
    /**
     * Kept at 1 so Java serialization treats layouts as compatible: fields added later read back
     * as their defaults, and removed ones are dropped.
     */
    private static final long serialVersionUID = 1L;

    /**
     * amount, amountString, code, currency, merchantName, paRes and shortDescription start as
     * empty strings and the rest as null; setters accept null, so the empty default only holds
     * until a setter overwrites it.
     */
    private String acceptedCards, acceptedPayments, acquirer, amount = "", amountString = "", callbackUrl, clientToken, code = "", currency = "", fee, merchantName = "", paRes = "", shortDescription = "", extraReferenceName, extraReferenceValue, vasInput, vasInputType, vasInputMessage, vasImageUrl, TipFixed, TipPercentage;
    /**
     * Boxed, so an unset profile id is null, and unboxing it into a long throws
     * NullPointerException.
     */
    private Long vasProfileId;
    /**
     * All of these default to false when never set.
     */
    private boolean onUs, requestTip, requestShipping, requestBilling, requestContact, requestPartialPayment;
    /**
     * Null until setTipAmount is called.
     */
    private BigDecimal tipAmount;
    private ExtraInput extraInput;
    private AmountOptions amountOptions;
    /**
     * Holds the caller's list object, not a copy, so later changes to that list show through here.
     */
    private List<Account> accountList;
    /**
     * Read by both hasMasterpassData and isMasterpassData, which return the same value.
     */
    private boolean masterpassData;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private long secureCodeId;

  
    public String getAcceptedCards() {
        return acceptedCards;
    }

    public String getAcceptedPayments() {
        return acceptedPayments;
    }

    /**
     * Returns the stored list itself, so callers can change the bean's accounts through it.
     */
    public List<Account> getAccountList() {
        return accountList;
    }

    public String getAcquirer() {
        return acquirer;
    }

    /**
     * Returns the amount text exactly as stored; no numeric parsing happens here.
     */
    public String getAmount() {
        return amount;
    }

    public AmountOptions getAmountOptions() {
        return amountOptions;
    }

    public String getAmountString() {
        return amountString;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getClientToken() {
        return clientToken;
    }

    public String getCode() {
        return code;
    }

    public String getCurrency() {
        return currency;
    }

    public ExtraInput getExtraInput() {
        return extraInput;
    }

    public String getExtraReferenceName() {
        return extraReferenceName;
    }

    public String getExtraReferenceValue() {
        return extraReferenceValue;
    }

    public String getFee() {
        return fee;
    }

    public String getMerchantName() {
        return merchantName;
    }

    /**
     * Returns an empty string until setPaRes runs.
     */
    public String getPaRes() {
        return paRes;
    }

    public long getSecureCodeId() {
        return secureCodeId;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public BigDecimal getTipAmount() { return tipAmount; }

    public String getTipFixed() {
        return TipFixed;
    }

    public String getTipPercentage() {
        return TipPercentage;
    }

    public String getVasImageUrl() {
        return vasImageUrl;
    }

    public String getVasInput() {
        return vasInput;
    }

    public String getVasInputMessage() {
        return vasInputMessage;
    }

    public String getVasInputType() {
        return vasInputType;
    }

    /**
     * Returns null when never set.
     */
    public Long getVasProfileId() {
        return vasProfileId;
    }

    public boolean hasMasterpassData() {
        return masterpassData;
    }

    public boolean isMasterpassData() {
        return masterpassData;
    }

    public boolean isOnUs() {
        return onUs;
    }

    public boolean isRequestBilling() {
        return requestBilling;
    }

    public boolean isRequestContact() {
        return requestContact;
    }

    public boolean isRequestPartialPayment() {
        return requestPartialPayment;
    }

    public boolean isRequestShipping() {
        return requestShipping;
    }

    public boolean isRequestTip() {
        return requestTip;
    }

    public void setAcceptedCards(String acceptedCards) {
        this.acceptedCards = acceptedCards;
    }

    public void setAcceptedPayments(String acceptedPayments) {
        this.acceptedPayments = acceptedPayments;
    }

    public void setAccountList(List<Account> accountList) {
        this.accountList = accountList;
    }

    public void setAcquirer(String acquirer) {
        this.acquirer = acquirer;
    }

    /**
     * No check is made that the text is a number, and null replaces the empty default.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAmountOptions(AmountOptions amountOptions) {
        this.amountOptions = amountOptions;
    }

    public void setAmountString(String amountString) {
        this.amountString = amountString;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setExtraInput(ExtraInput extraInput) {
        this.extraInput = extraInput;
    }

    public void setExtraReferenceName(String extraReferenceName) {
        this.extraReferenceName = extraReferenceName;
    }

    public void setExtraReferenceValue(String extraReferenceValue) {
        this.extraReferenceValue = extraReferenceValue;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setMasterpassData(boolean masterpassData) {
        this.masterpassData = masterpassData;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setOnUs(boolean onUs) {
        this.onUs = onUs;
    }

    /**
     * Stores the string as given, including null.
     */
    public void setPaRes(String paRes) {
        this.paRes = paRes;
    }

    public void setRequestBilling(boolean requestBilling) {
        this.requestBilling = requestBilling;
    }

    public void setRequestContact(boolean requestContact) {
        this.requestContact = requestContact;
    }

    public void setRequestPartialPayment(boolean requestPartialPayment) {
        this.requestPartialPayment = requestPartialPayment;
    }

    public void setRequestShipping(boolean requestShipping) {
        this.requestShipping = requestShipping;
    }

    public void setRequestTip(boolean requestTip) {
        this.requestTip = requestTip;
    }

    /**
     * Overwrites any earlier id; a value of 0 cannot be told apart from never set.
     */
    public void setSecureCodeId(long secureCodeId) {
        this.secureCodeId = secureCodeId;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setTipAmount(BigDecimal tipAmount) {
        this.tipAmount = tipAmount;
    }

    /**
     * Writes the capitalised TipFixed field, which getTipFixed returns.
     */
    public void setTipFixed(String tipFixed) {
        TipFixed = tipFixed;
    }

    public void setTipPercentage(String tipPercentage) {
        TipPercentage = tipPercentage;
    }

    public void setVasImageUrl(String vasImageUrl) {
        this.vasImageUrl = vasImageUrl;
    }

    public void setVasInput(String vasInput) {
        this.vasInput = vasInput;
    }

    public void setVasInputMessage(String vasInputMessage) {
        this.vasInputMessage = vasInputMessage;
    }

    public void setVasInputType(String vasInputType) {
        this.vasInputType = vasInputType;
    }

    /**
     * Passing null marks the profile id as absent again.
     */
    public void setVasProfileId(Long vasProfileId) {
        this.vasProfileId = vasProfileId;
    }
}
