// Stand-in for Google Play Billing (the one-time "remove ads" purchase), which is not available
// here. A purchase answers unpaid; only a test's own call to setPaid(true) makes it answer paid.
package billing

object Billing {
    private var paid = false

    /** Called by tests only; the app never calls it. */
    @JvmStatic
    fun setPaid(paid: Boolean) {
        this.paid = paid
    }

    fun purchase(onResult: (paid: Boolean) -> Unit) {
        onResult(paid)
    }
}
