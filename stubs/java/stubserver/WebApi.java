package stubserver;

/** The shop's web pages (/web/: customer service, terms, blog, S-Channel, order-editing login): any page answers a plain HTML page that names it. */
final class WebApi extends Api {
    WebApi(StubServer server) {
        super(server, "/web/");
    }

    @Override
    Object notFound(Req r) {
        return ShopOrders.Pay.html(r.path, "");
    }
}
