/*
 * Answers any unrouted GET under /img/ with the one PNG read at construction; other methods get
 * the base not-found reply.
 */
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The image host (/img/): every image path the app builds (products, recipes, logos, labels, CMS) gets one placeholder PNG. */
final class ImgApi extends Api {
    private final byte[] png;

    ImgApi(StubServer server, Path file) throws IOException {
        super(server, "/img/");
        png = Files.readAllBytes(file);
    }

    @Override
    Object notFound(Req r) {
        return "GET".equals(r.method) ? new Reply(200, "image/png", png) : super.notFound(r);
    }
}
