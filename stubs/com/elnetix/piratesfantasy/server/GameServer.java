/*
 * Stand-in for the game's server (not rebuilt here): an HTTP server on the host and port of
 * UrlUtils.URL_HEAD, for tests to start in-process. It issues temp tokens, answers "done" for the
 * verifier of a temp token it issued (see the Auth stand-in), checks a transaction for a player,
 * and serves card pictures from a folder under /cards/.
 */
package com.elnetix.piratesfantasy.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.elnetix.piratesfantasy.utils.UrlUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

	private final HttpServer server;
	private final Set<String> tempTokens = Collections.synchronizedSet(new HashSet<String>());

	public GameServer(final File cardFolder) throws IOException {
		URL head = new URL(UrlUtils.URL_HEAD);
		server = HttpServer.create(new InetSocketAddress(head.getHost(), head.getPort()), 0);
		server.createContext(new URL(UrlUtils.URL_GET_TEMP_TOKEN).getPath(), new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String tempToken = UUID.randomUUID().toString();
				tempTokens.add(tempToken);
				answer(exchange, 200, tempToken.getBytes("UTF-8"));
			}
		});
		server.createContext(new URL(UrlUtils.URL_GET_TOKEN).getPath(), new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String verifier = readForm(exchange).get("verifier");
				boolean known = verifier != null && verifier.startsWith("verified:")
						&& tempTokens.remove(verifier.substring("verified:".length()));
				answer(exchange, 200, (known ? "done" : "refused").getBytes("UTF-8"));
			}
		});
		server.createContext(new URL(UrlUtils.URL_CHECK).getPath(), new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = readForm(exchange);
				String tid = form.get("transactionId");
				String username = form.get("username");
				if (tid == null || tid.length() == 0 || username == null || username.length() == 0) {
					answer(exchange, 400, null);
				} else {
					answer(exchange, 200, ("checked " + tid + " for " + username).getBytes("UTF-8"));
				}
			}
		});
		server.createContext("/cards/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File card = new File(cardFolder, new File(exchange.getRequestURI().getPath()).getName());
				if (card.isFile()) {
					answer(exchange, 200, Files.readAllBytes(card.toPath()));
				} else {
					answer(exchange, 404, null);
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}
