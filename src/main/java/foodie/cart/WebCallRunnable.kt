/*
 * Calls CartUtil.executeWebCalls when run, so it can be handed to a thread or handler.
 */
package foodie.cart

class WebCallRunnable : Runnable {
    override fun run() {
        CartUtil.executeWebCalls()
    }
}
