// Stand-in for the ad server (not the real one): run with `java stubs/AdServer.java PORT`.
// Listens on 127.0.0.1:PORT, prints each request's path and query, and answers it with a
// blank PNG banner as wide as the request's sw parameter.

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

public class AdServer {

    static final int BANNER_HEIGHT = 20;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestURI().getPath() + "?" + query);
            int width = 240;
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("sw=")) {
                    width = Integer.parseInt(pair.substring(3));
                }
            }
            BufferedImage banner = new BufferedImage(width, BANNER_HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics g = banner.getGraphics();
            g.setColor(new Color(128, 128, 0));
            g.fillRect(0, 0, width, BANNER_HEIGHT);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(banner, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("AdServer listening on 127.0.0.1:" + args[0]);
    }
}
