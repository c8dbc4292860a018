/*
 * Plain stand-in of the game's receipt verification server (IAP.Verify posts to it): a purchase
 * check, so it always refuses: every receipt is answered as not verified.
 */
package stubs.host;

public final class ReceiptServer {
    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (!started) {
            TlsHost.get().createContext("/gp_verify.php", exchange -> {
                TlsHost.form(exchange);
                TlsHost.answer(exchange, 200, "{\"status\":0,\"error\":\"The receipt is not verified.\"}");
            });
            started = true;
        }
    }
}
