/*
 * Stand-in for the weather service (a server that can't be had here). GET /weather?lat=..&lon=..
 * answers, as java.util.Properties text, the addresses of the three audio parts of the weather for
 * that location (lead, forecast, preroll), or error=<text> for a location outside the area it
 * covers. It serves the parts itself under /audio/ as short tones. Start it by hand with
 * java -cp target/classes com.mirabex.weather.WeatherServer [port] (default 18093).
 */
package com.mirabex.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WeatherServer {

	// the area it has forecasts for: the contiguous United States
	private static final double MIN_LATITUDE = 24, MAX_LATITUDE = 50, MIN_LONGITUDE = -125, MAX_LONGITUDE = -66;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18093);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/weather", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/audio/";
				String lat = null, lon = null;
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : (query == null ? "" : query).split("&")) {
					if (pair.startsWith("lat=")) lat = pair.substring(4);
					if (pair.startsWith("lon=")) lon = pair.substring(4);
				}
				String answer;
				try {
					double latitude = Double.parseDouble(lat), longitude = Double.parseDouble(lon);
					if (latitude < MIN_LATITUDE || latitude > MAX_LATITUDE || longitude < MIN_LONGITUDE || longitude > MAX_LONGITUDE) {
						answer = "error=No forecast for this location\n";
					} else {
						answer = "lead=" + base + "lead.wav\nforecast=" + base + "forecast.wav?lat=" + lat + "&lon=" + lon
								+ "\npreroll=" + base + "preroll.wav\n";
					}
				} catch (RuntimeException e) {
					answer = "error=The location is missing\n";
				}
				send(exchange, "text/plain", answer.getBytes(StandardCharsets.ISO_8859_1));
			}
		});
		server.createContext("/audio/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				send(exchange, "audio/wav", tone(path.contains("lead") ? 440 : path.contains("forecast") ? 660 : 880));
			}
		});
		server.start();
		return server;
	}

	/** Half a second of a sine tone: 8 kHz, 8-bit mono WAV. */
	private static byte[] tone(int frequency) {
		int samples = 4000;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(samples);
		for (int i = 0; i < samples; i++) {
			wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / 8000)));
		}
		return wav.array();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
