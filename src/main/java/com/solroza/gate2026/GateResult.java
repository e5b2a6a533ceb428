/*
 * Carries the on-screen outcome of one scan. It starts WAITING with the barcode as name; accept()
 * and reject() each set the state, final flag, retry flag, a name that includes the barcode and
 * the detail, and clear message, and setPurchase() adds purchase data after an accept.
 */
package com.solroza.gate2026;

final class GateResult {
    enum State { WAITING, ACCEPT_PRIMARY, ACCEPT_FINAL, REJECT_PRIMARY, REJECT_FINAL }

    String barcode;
    String name;
    String detail;
    String message = "";
    String purchaseConfNo = "";
    boolean showPurchaseShortcut;
    int purchaseSellId;
    boolean canRetry;
    boolean finalResult;
    State state = State.WAITING;

    GateResult(String barcode) {
        this.barcode = barcode;
        this.name = barcode;
        this.detail = "Validating...";
    }

    void accept(boolean finalValidation, String buyerName, String messageText) {
        finalResult = finalValidation;
        name = withBarcode(buyerName == null || buyerName.isEmpty() ? barcode : buyerName);
        detail = messageText == null ? "" : messageText;
        message = "";
        canRetry = false;
        state = finalValidation ? State.ACCEPT_FINAL : State.ACCEPT_PRIMARY;
    }

    void setPurchase(String confirmationNumber, int sellId, boolean allowShortcut) {
        purchaseConfNo = confirmationNumber == null ? "" : confirmationNumber;
        purchaseSellId = sellId;
        // Shown only when allowed and a confirmation number is present.
        showPurchaseShortcut = allowShortcut && !purchaseConfNo.isEmpty();
    }

    void reject(boolean finalValidation, String buyerName, String messageText, boolean retry) {
        finalResult = finalValidation;
        name = withBarcode(buyerName == null || buyerName.isEmpty() ? barcode : buyerName);
        detail = messageText == null ? "" : messageText;
        message = "";
        canRetry = retry;
        state = finalValidation ? State.REJECT_FINAL : State.REJECT_PRIMARY;
    }

    /**
     * Buyer "Ann" with barcode "123" gives "Ann/123", while "Ann/123" stays as is, so passing the
     * current name back in never appends the barcode twice.
     */
    private String withBarcode(String value) {
        if (value == null || value.isEmpty()) return barcode;
        return value.contains(barcode) ? value : value + "/" + barcode;
    }
}
