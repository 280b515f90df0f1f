/*
 * Fetches the latest update notes for the session's system from the REST base in Session.getUrl().
 * ultimasAtualizacoes returns the parsed list on a 200 answer and null otherwise, printing the
 * status case or the stack trace instead of throwing.
 */
package br.gov.to.tce.sicapestado.service;

import br.gov.to.tce.model.InformacaoAtualizacao;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.atualizacao.ArquivosAtualizacao;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class InformacaoAtualizacaoService {
	public static final String CAMINHO = System.getProperty("user.dir") + File.separator;
	public static int percentualBaixado = 0;
	public static float arquivosBaixados = 0f;
	public static int arquivosParaBaixar = 0;
	
	public ArquivosAtualizacao arquivosAtualizacao = new ArquivosAtualizacao();

	private static String getUrlInformacaoAtualizacao() {
		return Session.getUrl() + "informacaoatualizacao";
	}
	
	public InformacaoAtualizacaoService() {
		
	}

	/**
	 * Prints 0 when the call returns null, which also happens when no session has been set, since
	 * that failure is caught inside.
	 */
	public static void main(String[] args) {
		try {
			List<InformacaoAtualizacao> lista = ultimasAtualizacoes(20);
			System.out.println(lista == null ? 0 : lista.size());		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The single path segment joins limit and system id with a hyphen, e.g. limite 20 and
	 * idSistema 29 give ".../informacaoatualizacao/20-29".
	 */
	public static List<InformacaoAtualizacao> ultimasAtualizacoes(int limite) throws IOException {
		// ESCOLHAR A ATUALIZACAO e o idSistema

		try {	
			Client client = ClientBuilder.newClient();
			WebTarget webTarget = client.target(getUrlInformacaoAtualizacao());
			webTarget = webTarget.path(limite + "-" + Session.getAdmAutenticacao().getIdSistema().toString());
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
			Response response = invocationBuilder.get();
			if (response.getStatus() == 200) {
				// The anonymous GenericType keeps the List element type at run time so the JSON
				// array maps to InformacaoAtualizacao items.
				return response.readEntity(new GenericType<List<InformacaoAtualizacao>>() {});
			} else if (response.getStatus() == 204) {
				System.out.println("Remessa não encontrada.");
			} else if (response.getStatus() == 404) {
				System.out.println("Recurso não disponível ou não encontrado");
			} else {
				System.out.println("Erro não mapeado");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	
}
