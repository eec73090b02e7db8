package stubserver;

/** The shop's web pages (/web/: customer service, terms, blog, S-Channel, order-editing login): any page answers a plain HTML page that names it. */
final class WebApi extends Api {
    WebApi(StubServer server) {
        super(server, "/web/");
    }

    @Override
    Object notFound(Req r) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + r.path + "</title></head><body><h1>" + r.path + "</h1></body></html>");
    }
}
