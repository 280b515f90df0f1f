/*
 * Calls the authentication REST service at Session.getUrl() with a JAX-RS client.
 * remessaFinalizada reports on the current session's remessa as plain text and never throws, while
 * the two key methods turn a 40-character key or a test key into an AdmAutenticacao. The key
 * methods first resolve a host name to detect a missing connection, then map the HTTP status and
 * any exception to an ApplicationException with a user-facing message.
 */
package br.gov.to.tce.sicapestado.service;

import br.gov.to.tce.model.adm.AdmAutenticacao;
import br.gov.to.tce.sicapestado.application.ApplicationException;
import br.gov.to.tce.sicapestado.application.Session;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AutenticacaoService {

    /**
     * Path segments are unidade gestora id, exercicio, remessa and idSistema of the session; every
     * failure, including a session not yet set, ends as the same "Erro não mapeado" text, so
     * callers compare strings to tell outcomes apart.
     */
    public static String remessaFinalizada() {
        try {
            Client client = ClientBuilder.newClient();
            WebTarget webTarget = client.target(Session.getUrl()+ "autenticacao2/remessaFinalizada");

            webTarget = webTarget.path(Session.getAdmAutenticacao().
                    getUnidadeGestora().getId()).
                    path(String.valueOf(Session.getAdmAutenticacao().getExercicio())).
                    path(String.valueOf(Session.getAdmAutenticacao().getRemessa())).
                    path( String.valueOf(Session.getAdmAutenticacao().getIdSistema()));

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
            Response response = invocationBuilder.get();

            // A 200 body is returned as raw text; the other statuses return fixed Portuguese
            // messages that are also printed.
            if (response.getStatus() == 200) {
                return response.readEntity(String.class);
            } else if (response.getStatus() == 204) {
                System.out.println("Objeto AdmAutenticacao não encontrado.");
                return "Objeto AdmAutenticacao não encontrado.";
            } else if (response.getStatus() == 404) {
                System.out.println("Recurso não disponivel ou não encontrado");
                return "Recurso não disponivel ou não encontrado";
            } else {
                System.out.println("Erro não mapeado");
                return "Erro não mapeado";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Erro não mapeado";
    }

	public static AdmAutenticacao getAdmAutenticacao(String chave) throws ApplicationException {

		// The length is checked on the trimmed key, so a key padded with spaces still passes,
		// while anything other than exactly 40 characters returns null with no network call.
		if (chave == null ||  chave.trim().length() != 40) {
			return null;
		}
		
		chave = chave.trim();
		
		String msgDefault = "Houve um erro e não foi possível validar a chave. Por favor, tente novamente mais tarde.";
		
		Response response = null;
		try {
			/*
			 * a chamada abaixo é para validar conexão com a internet.
			 * Se não estiver conectado, gerará uma exceção do tipo UnknownHostException.
			 */
			@SuppressWarnings("unused")
			InetAddress address = InetAddress.getByName(!Session.TESTE ? "www.google.com.br" : "localhost");
			
			Client client = ClientBuilder.newClient();
			WebTarget webTarget = client.target(getUrlChave());
			webTarget = webTarget.path(chave);
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
			response = invocationBuilder.get();

			// Only 200 maps the JSON body to AdmAutenticacao; 204 means the key is unknown and
			// gets its own message, and every other status gets the default one.
			if (response.getStatus() == 200) {
				return response.readEntity(AdmAutenticacao.class);
			} else if (response.getStatus() == 204) {
				System.out.println("Objeto AdmAutenticacao nao encontrado.");
				throw new ApplicationException("Chave nao encontrada, verifique e tente novamente!");
			} else if (response.getStatus() == 404) {
				System.out.println("Recurso nao disponivel ou nao encontrado");
				throw new ApplicationException(msgDefault);
			} else {
				System.out.println("Erro nao mapeado");
				throw new ApplicationException(msgDefault);
			}
		} catch (Exception e) {
			// When an ApplicationException raised above for a non-200 status lands here, it
			// reaches the third branch and is rethrown with its own message, so the key-not-found
			// text survives.
			e.printStackTrace();
			// A subclass of ProcessingException, such as a failed mapping of a 200 answer, gets the
			// default message too.
			if(e instanceof ProcessingException){
                throw new ApplicationException(msgDefault);
            }else if(e.getClass().equals(UnknownHostException.class)){
                throw new ApplicationException("Não foi possível conectar-se ao servidor do Tribunal Exemplo. Por favor, verifique a sua conexão com a internet e tente novamente mais tarde.");
            }else if(response != null && response.getStatus() != 200){
                throw new ApplicationException(e.getMessage());
            }
		}
		// Reached when the exception fits no branch, e.g. a failure before any response exists
		// that is neither kind, so the caller gets null as for a malformed key.
		return null;
	}

	private static String getUrlChave() {
		return Session.getUrl() + "autenticacao2/chave/v1";
	}
	
	private static String getUrlChaveTeste() {
		return Session.getUrl() + "autenticacao2/chaveteste/v1";
	}


	/**
	 * Same flow as getAdmAutenticacao against the test endpoint, but only null is rejected early;
	 * any other trimmed string, whatever its length, is sent to the server.
	 */
	public static AdmAutenticacao getAdmAutenticacaoTeste(String chaveTeste) throws ApplicationException {

		if (chaveTeste == null) {
			return null;
		}
		
		chaveTeste = chaveTeste.trim();
		String msgDefault = "Houve um erro e não foi possível validar a chave. Por favor, tente novamente mais tarde.";
		
		Response response = null;
		try {
			/*
			 * a chamada abaixo é para validar conexão com a internet.
			 * Se não estiver conectado, gerará uma exceção do tipo UnknownHostException.
			 */
			@SuppressWarnings("unused")
			InetAddress address = InetAddress.getByName(!Session.TESTE ? "www.google.com.br" : "localhost");
			
			Client client = ClientBuilder.newClient();
			WebTarget webTarget = client.target(getUrlChaveTeste());
			webTarget = webTarget.path(chaveTeste);
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
			response = invocationBuilder.get();

			if (response.getStatus() == 200) {
				return response.readEntity(AdmAutenticacao.class);
			} else if (response.getStatus() == 204) {
				System.out.println("Objeto AdmAutenticacao não encontrado.");
				throw new ApplicationException("Chave não encontrada, verifique e tente novamente!");
			} else if (response.getStatus() == 404) {
				System.out.println("Recurso não disponivel ou não encontrado");
				throw new ApplicationException(msgDefault);
			} else {
				System.out.println("Erro não mapeado");
				throw new ApplicationException(msgDefault);
			}
		} catch (Exception e) {
			e.printStackTrace();
            if(e instanceof ProcessingException){
                throw new ApplicationException(msgDefault);
            }else if(e.getClass().equals(UnknownHostException.class)){
                throw new ApplicationException("Não foi possível conectar-se ao servidor do Tribunal Exemplo. Por favor, verifique a sua conexão com a internet e tente novamente mais tarde.");
            }else if(response != null && response.getStatus() != 200){
                throw new ApplicationException(e.getMessage());
            }
		}
		return null;
	}
}
