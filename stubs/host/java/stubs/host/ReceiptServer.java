/*
 * Plain stand-in of the game's receipt verification server (IAP.Verify posts to it): a purchase
 * check, so it always refuses: every receipt is answered as not verified.
 */
package stubs.host;

public final class ReceiptServer {
    private static Object listener;

    public static synchronized void start() throws Exception {
        if (listener != TlsHost.get()) {
            listener = TlsHost.get();
            TlsHost.get().createContext("/gp_verify.php", exchange -> {
                TlsHost.form(exchange);
                TlsHost.answer(exchange, 200, "{\"status\":0,\"error\":\"The receipt is not verified.\"}");
            });
        }
    }
}
