/*
 * Launches the test server as a separate Java process over generated data files, and offers the
 * helpers the tests share: logging in, writing XML folders, sending a remessa and closing alerts.
 * The process handle and Session.TESTE are static, so every test class in one JVM shares one
 * server and the remessas it has received.
 */
package br.gov.to.tce.sicapestado;

import br.gov.to.tce.application.Util;
import br.gov.to.tce.model.adm.AdmAutenticacao;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.service.AutenticacaoService;
import br.gov.to.tce.sicapestado.service.TransmissaoService;
import br.gov.to.tce.util.Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.testfx.api.FxRobot;

/**
 * Starts the server stand-in once per test run, with a data folder of its own under target/, and
 * points the program at it.
 */
public final class ServidorTeste {

	public static final String UG_CONTABIL = "11111111000111";
	public static final String UG_PESSOAL = "22222222000122";
	/**
	 * 39 characters plus one make 40, the length logar treats as a real key. CHAVE_TRANSMISSAO is
	 * registered for remessa 4 and CHAVE_CONTABIL for remessa 2.
	 */
	public static final String CHAVE_CONTABIL = "C".repeat(39) + "2";
	public static final String CHAVE_TRANSMISSAO = "C".repeat(39) + "4";

	public static final Path BASE = Path.of(System.getProperty("basedir", "."));
	public static final Path DADOS = BASE.resolve("target/test-server/data");
	public static final Path UPDATE = DADOS.resolve("update");

	private static Process servidor;

	private ServidorTeste() {
	}

	public static synchronized void iniciar() throws Exception {
		Session.TESTE = true;
		if (servidor != null) {
			return;
		}
		// Deletes the previous run's data and received remessas before writing fresh files.
		FileUtils.deleteDirectory(BASE.resolve("target/test-server").toFile());
		Files.createDirectories(UPDATE);
		Files.writeString(DADOS.resolve("unidades.txt"), UG_CONTABIL + ";Unidade Contábil;Ana Souza;30\n"
				+ UG_PESSOAL + ";Unidade de Pessoal;Bruno Lima;29\n", StandardCharsets.UTF_8);
		// The fields are key, unit, exercicio, remessa and the same trailing code as the unit's
		// line.
		Files.writeString(DADOS.resolve("chaves.txt"), CHAVE_CONTABIL + ";" + UG_CONTABIL + ";2025;2;30\n"
				+ CHAVE_TRANSMISSAO + ";" + UG_CONTABIL + ";2025;4;30\n", StandardCharsets.UTF_8);
		Files.writeString(DADOS.resolve("atualizacoes.txt"), "30;2025-01-10T09:00:00;Antiga;Melhoria\n"
				+ "29;2025-06-01T09:00:00;Do pessoal;Melhoria\n"
				+ "30;2025-05-20T10:00:00;Nova;Correção\n", StandardCharsets.UTF_8);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The java launcher runs SicapServer.java directly from source, with the data folder and
		// the received-remessas folder as arguments.
		servidor = new ProcessBuilder(java, BASE.resolve("stubs/server/SicapServer.java").toString(), DADOS.toString(),
				BASE.resolve("target/test-server/recebidas").toString()).redirectErrorStream(true)
				.redirectOutput(BASE.resolve("target/test-server/servidor.log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(servidor::destroy));
		// Polls port 8080 every 100 ms, at most 300 times (about 30 seconds), and stops early if
		// the process has died.
		for (int i = 0; i < 300 && servidor.isAlive(); i++) {
			try (Socket socket = new Socket("localhost", 8080)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("O servidor de teste não respondeu.");
	}

	/** Logs in with a key of the stand-in's data, as the login does, and returns the session's authentication. */
	public static AdmAutenticacao logar(String chaveTeste) throws Exception {
		iniciar();
		// A 40-character argument is looked up on the server; any other length is parsed as a test
		// key.
		AdmAutenticacao autenticacao = chaveTeste.length() == 40 ? AutenticacaoService.getAdmAutenticacao(chaveTeste)
				: AutenticacaoService.getAdmAutenticacaoTeste(chaveTeste);
		Session.setChaveTeste(chaveTeste.length() != 40);
		Session.setAdmAutenticacao(autenticacao);
		// The files and the reanalise flag are reset so that a test does not inherit them from the
		// previous one.
		Session.setArquivos(null);
		Session.setReanalise(false);
		return autenticacao;
	}

	/** Writes the given XML files (name, content pairs) into a new folder. */
	public static File pasta(String nome, String... arquivos) throws Exception {
		File pasta = new File(System.getProperty("user.dir"), nome);
		FileUtils.deleteDirectory(pasta);
		pasta.mkdirs();
		// Arguments come in name, content pairs, so an odd count makes arquivos[i + 1] throw.
		for (int i = 0; i < arquivos.length; i += 2) {
			// Written as ISO-8859-1 to match the header that xml() writes.
			Files.write(new File(pasta, arquivos[i]).toPath(), arquivos[i + 1].getBytes(StandardCharsets.ISO_8859_1));
		}
		return pasta;
	}

	public static String xml(String corpo) {
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>\n" + corpo + "\n";
	}

	public static String infoRemessa(String ug, int exercicio, int remessa) {
		return xml("<Remessa><InfoRemessa><idUnidadeGestora>" + ug + "</idUnidadeGestora><exercicio>" + exercicio
				+ "</exercicio><remessa>" + remessa + "</remessa></InfoRemessa></Remessa>");
	}

	/** Sends the XML files of pasta as the given remessa of the session, as the Transmissão step does. */
	public static void enviar(File pasta, int remessa) throws Exception {
		AdmAutenticacao autenticacao = Session.getAdmAutenticacao();
		int atual = autenticacao.getRemessa();
		// The zip and its encrypted copy are written beside pasta, in its parent folder.
		File zip = new File(pasta.getParentFile(), "temp.zip");
		File chaveado = new File(pasta.getParentFile(), "tempChave.zip");
		Zip.zipFolder(pasta.getPath(), Zip.FileType.XML, zip.getPath());
		try (InputStream in = new FileInputStream(zip); OutputStream out = new FileOutputStream(chaveado)) {
			Util.encrypt(in, out);
		}
		// The session's remessa is swapped for the one to send and restored in finally, even when
		// the upload fails. For example, enviar(pasta, 1) with a session on remessa 2 posts to
		// .../1 and leaves the session on 2.
		autenticacao.setRemessa(remessa);
		try {
			new TransmissaoService().transmitirRemessa(chaveado.getPath());
		} finally {
			autenticacao.setRemessa(atual);
		}
	}

	/** The texts of the alerts now shown, which are then closed. */
	public static List<String> fecharAlertas(FxRobot robot) {
		// The panes are collected before their windows are hidden, and their texts are read
		// afterwards; with no alert shown, the list is empty.
		List<DialogPane> dialogos = robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream().collect(Collectors.toList());
		robot.interact(() -> dialogos.forEach(d -> {
			Window janela = d.getScene().getWindow();
			janela.hide();
		}));
		return dialogos.stream().map(DialogPane::getContentText).collect(Collectors.toList());
	}
}
