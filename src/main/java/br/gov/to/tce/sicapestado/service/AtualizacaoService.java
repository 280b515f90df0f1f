/*
 * Keeps the client's files current: buscarDadosArquivosAtualizacao fetches the server's JSON list
 * of files with size and modification time, and baixarArquivo downloads one of them into a temp
 * folder under the working directory. Both pick a production or local host from Session.TESTE. A
 * file already in temp is never fetched again, and each downloaded file takes the server's
 * modification time.
 */
package br.gov.to.tce.sicapestado.service;

import br.gov.to.tce.model.Arquivo;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.atualizacao.ArquivosAtualizacao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AtualizacaoService {
	/**
	 * Base for file downloads; test mode swaps in a localhost base with the same path.
	 */
	public static final String URL_DOWNLOAD = "https://portal.example/sicapcontabilestado/2019/";
	/**
	 * Fixed when the class loads from the JVM's working directory, and always ends with a
	 * separator so names can be appended directly.
	 */
	public static final String CAMINHO = System.getProperty("user.dir") + File.separator;
	public static int percentualBaixado = 0;
	public static float arquivosBaixados = 0f;
	public static int arquivosParaBaixar = 0;
	
	public ArquivosAtualizacao arquivosAtualizacao = new ArquivosAtualizacao();

	private static String getUrlArquivoVerificacao() {
		return (!Session.TESTE ? "https://portal.example" : "http://localhost:8080") + "/sicaprest/api/update/arquivos/2019";
	}

	public static void main(String[] args) {
		AtualizacaoService service = new AtualizacaoService();

		try {
			List<Arquivo> lista = service.buscarDadosArquivosAtualizacao();
			for (Arquivo arquivo : lista) {
				System.out.println(arquivo.getNome() + " - " + arquivo.getTamanho() + " - "
						+ arquivo.getUltimaModificacao());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole body as text, using the declared content encoding or UTF-8 when none is
	 * sent, then maps it with Gson to a list of Arquivo; an empty body yields null rather than an
	 * empty list.
	 */
	public List<Arquivo> buscarDadosArquivosAtualizacao() throws IOException {
		URL url = new URL(getUrlArquivoVerificacao());
		URLConnection con = url.openConnection();
		InputStream in = con.getInputStream();
		String encoding = con.getContentEncoding();
		encoding = encoding == null ? "UTF-8" : encoding;
		String body = IOUtils.toString(in, encoding);

		Type listType = new TypeToken<ArrayList<Arquivo>>() {
		}.getType();
		return new Gson().fromJson(body, listType);

	}

	/**
	 * caminhoPastaArquivo is joined to nome with nothing between, so a folder must end with its
	 * separator, e.g. "lib/" + "a.jar" gives temp/lib/a.jar; time is in epoch milliseconds.
	 */
	public void baixarArquivo(String caminhoPastaArquivo, String nome,long time) throws IOException {

		File file = new File(CAMINHO + "temp" + File.separator + caminhoPastaArquivo + nome);

		// Canonical paths resolve ".." and links, so a name such as "../a.jar" that lands outside
		// temp is rejected before anything is written.
		if (!estaDentroDaPasta(new File(CAMINHO + "temp"), file)) {
			throw new IOException("Caminho de arquivo inválido: " + caminhoPastaArquivo + nome);
		}

		// Verifica se o arquivo já existe, se existir ele nao faz o download.
		if (file.exists()) {
			return;
		}

		String caminhoArquivoWeb = (!Session.TESTE ? URL_DOWNLOAD : "http://localhost:8080/sicapcontabilestado/2019/") + caminhoPastaArquivo + nome;
		// Spaces in folder or file names must be encoded for the URL to be valid.
		String mainUrl = caminhoArquivoWeb.replaceAll(" ", "%20");

		URL url = new URL(formataUrl(mainUrl));
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect();

		InputStream is = url.openStream();
		try {
			FileUtils.copyInputStreamToFile(is, file);
		} catch (IOException e) {
			// A partial file would be taken as already downloaded on the next run.
			FileUtils.deleteQuietly(file);
			throw e;
		}
		// Stamping the server time lets later comparisons against the listed modification date
		// match.
		file.setLastModified(time);

	}
	
	private static boolean estaDentroDaPasta(File pasta, File arquivo) throws IOException {
		// The trailing separator stops a sibling such as "temp2" from passing as a folder inside
		// "temp".
		String caminhoPasta = pasta.getCanonicalPath() + File.separator;
		return arquivo.getCanonicalPath().startsWith(caminhoPasta);
	}

	public static boolean isPastaTempExiste() {
		File file = new File(CAMINHO + "temp");
		return (file != null && file.exists() && file.isDirectory());
	}

	  /**
	   * On Windows the path parts may carry backslashes, which become forward slashes for the URL;
	   * the result is printed in both cases.
	   */
	  public String formataUrl(String url) {
		    if (System.getProperty("os.name").toLowerCase().contains("windows")) {
		      String novaUrl = url.replace("\\", "/");
		      System.out.println(novaUrl);
		      return novaUrl;
		    } else {
		      System.out.println(url);
		      return url;
		    }
		  }
	  
}
