/*
 * Stand-in for the court's REST server and its update server, for running and testing the
 * program on this machine. It is not the court's server: it answers the calls the program makes,
 * from the plain files of its data folder, and keeps the remessas it receives.
 *
 *   java stubs/server/SicapServer.java [data folder] [folder for received remessas]
 *
 * Start it from the project's folder. It listens on localhost:8080. The data folder (by default
 * stubs/server/data, beside this file) holds:
 *   unidades.txt      CNPJ;name;responsible;system id
 *   chaves.txt        40-character key;CNPJ;exercicio;remessa;system id
 *   atualizacoes.txt  system id;date-time (ISO);description;reason
 *   relacionalEstatico/CNPJ-SYSTEM.txt   Base64 static relational data (optional)
 *   update/           files offered as a self-update (top level and dependency-jars/)
 * Received remessas go to the second folder, by default target/stub-server/recebidas.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class SicapServer {

	private static Path dados;
	private static Path recebidas;

	public static void main(String[] args) throws IOException {
		dados = Paths.get(args.length > 0 ? args[0] : "stubs/server/data").toAbsolutePath();
		recebidas = Paths.get(args.length > 1 ? args[1] : "target/stub-server/recebidas").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/sicaprest/api/", SicapServer::api);
		server.createContext("/sicapcontabilestado/2019/", SicapServer::download);
		server.start();
		System.out.println("Stand-in server on http://localhost:8080, data in " + dados);
	}

	private static void api(HttpExchange ex) throws IOException {
		try {
			// Routes on the first two segments after the prefix and reads later segments by index,
			// so "autenticacao2/chave/x/K" gives key p[3] = K. A path too short for its route
			// throws an index error, which the catch below answers with 400.
			String[] p = ex.getRequestURI().getPath().substring("/sicaprest/api/".length()).split("/");
			String rota = p[0] + "/" + (p.length > 1 ? p[1] : "");
			switch (rota) {
			case "autenticacao2/chave":
				chave(ex, p[3]);
				break;
			case "autenticacao2/chaveteste":
				chaveTeste(ex, p[3]);
				break;
			case "upload/remessa":
				Files.createDirectories(recebidas);
				Files.write(remessa(p[2], p[3], p[4]), ex.getRequestBody().readAllBytes());
				responder(ex, 200, "");
				break;
			case "autenticacao2/remessa":
				responder(ex, 200, String.valueOf(Files.exists(remessa(p[2], p[3], p[4]))));
				break;
			case "autenticacao2/remessaFinalizada":
				responder(ex, 200, Files.exists(remessa(p[2], p[3], p[4]))
						? "A remessa " + p[4] + "/" + p[3] + " já foi enviada ao Tribunal." : "");
				break;
			case "download/remessa":
			case "download/relacional":
				arquivo(ex, remessa(p[2], p[3], p[4]));
				break;
			case "download/relacionalEstatico":
				arquivo(ex, dados.resolve("relacionalEstatico").resolve(p[2] + "-" + p[3] + ".txt"));
				break;
			case "update/arquivos":
				arquivosAtualizacao(ex);
				break;
			default:
				if (p[0].equals("informacaoatualizacao")) {
					informacoes(ex, p[1]);
				} else {
					responder(ex, 404, "");
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			responder(ex, 400, String.valueOf(e.getMessage()));
		}
	}

	private static void chave(HttpExchange ex, String chave) throws IOException {
		for (String[] c : linhas("chaves.txt")) {
			if (chave.length() == 40 && c[0].equals(chave)) {
				String[] unidade = unidade(c[1]);
				if (unidade != null) {
					responder(ex, 200, autenticacao(unidade, c[2], c[3], c[4]));
					return;
				}
			}
		}
		responder(ex, 204, null);
	}

	private static void chaveTeste(HttpExchange ex, String chave) throws IOException {
		// A test key reads CNPJ-exercicio-remessa with an optional fourth system part, so
		// "123-2019-1" uses the unit's own system id. Fewer than three parts or an unknown CNPJ
		// gives 204.
		String[] partes = chave.split("-");
		String[] unidade = partes.length >= 3 ? unidade(partes[0]) : null;
		if (unidade == null) {
			responder(ex, 204, null);
			return;
		}
		String sistema = partes.length > 3 ? partes[3] : unidade[3];
		responder(ex, 200, autenticacao(unidade, partes[1], partes[2], sistema));
	}

	private static String[] unidade(String cnpj) throws IOException {
		return linhas("unidades.txt").stream().filter(u -> u[0].equals(cnpj)).findFirst().orElse(null);
	}

	private static String autenticacao(String[] unidade, String exercicio, String remessa, String sistema) {
		return "{\"idSistema\":" + Integer.parseInt(sistema) + ",\"exercicio\":" + Integer.parseInt(exercicio)
				+ ",\"remessa\":" + Integer.parseInt(remessa) + ",\"unidadeGestora\":{\"id\":" + texto(unidade[0])
				+ ",\"nome\":" + texto(unidade[1]) + "},\"usuario\":" + texto(unidade[2]) + "}";
	}

	private static void informacoes(HttpExchange ex, String parametro) throws IOException {
		// The parameter is count-system: "5-2" keeps system 2's lines, newest first by comparing
		// the ISO text, and returns at most five.
		String[] lp = parametro.split("-");
		String json = linhas("atualizacoes.txt").stream()
				.filter(a -> a[0].equals(lp[1]))
				.sorted(Comparator.comparing((String[] a) -> a[1]).reversed())
				.limit(Integer.parseInt(lp[0]))
				.map(a -> "{\"data\":" + texto(a[1]) + ",\"descricao\":" + texto(a[2]) + ",\"motivo\":" + texto(a[3]) + "}")
				.collect(Collectors.joining(",", "[", "]"));
		responder(ex, 200, json);
	}

	private static void arquivosAtualizacao(HttpExchange ex) throws IOException {
		List<String> itens = new ArrayList<>();
		for (Path pasta : List.of(dados.resolve("update"), dados.resolve("update").resolve("dependency-jars"))) {
			File[] arquivos = pasta.toFile().listFiles(File::isFile);
			for (File f : arquivos == null ? new File[0] : arquivos) {
				itens.add("{\"nome\":" + texto(f.getName()) + ",\"tamanho\":" + f.length() + ",\"ultimaModificacao\":" + f.lastModified() + "}");
			}
		}
		responder(ex, 200, "[" + String.join(",", itens) + "]");
	}

	private static void download(HttpExchange ex) throws IOException {
		Path base = dados.resolve("update").normalize();
		Path arquivo = base.resolve(ex.getRequestURI().getPath().substring("/sicapcontabilestado/2019/".length())).normalize();
		if (!arquivo.startsWith(base) || !Files.isRegularFile(arquivo)) {
			responder(ex, 404, "");
			return;
		}
		arquivo(ex, arquivo);
	}

	private static Path remessa(String ug, String exercicio, String remessa) {
		// Only the last name segment of ug is kept and the numbers are reparsed, so ("123",
		// "2019", "01") gives 123-2019-1.txt. A non-number throws and is answered with 400.
		return recebidas.resolve(Paths.get(ug).getFileName() + "-" + Integer.parseInt(exercicio) + "-" + Integer.parseInt(remessa) + ".txt");
	}

	private static void arquivo(HttpExchange ex, Path arquivo) throws IOException {
		if (!Files.isRegularFile(arquivo)) {
			responder(ex, 204, null);
			return;
		}
		byte[] bytes = Files.readAllBytes(arquivo);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static List<String[]> linhas(String nome) throws IOException {
		Path arquivo = dados.resolve(nome);
		if (!Files.exists(arquivo)) {
			return new ArrayList<>();
		}
		return Files.readAllLines(arquivo, StandardCharsets.UTF_8).stream()
				.filter(l -> !l.isBlank() && !l.startsWith("#"))
				.map(l -> l.split(";", -1))
				.collect(Collectors.toList());
	}

	private static String texto(String valor) {
		return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void responder(HttpExchange ex, int status, String corpo) throws IOException {
		byte[] bytes = corpo == null ? new byte[0] : corpo.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", corpo != null && (corpo.startsWith("{") || corpo.startsWith("[")) ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
