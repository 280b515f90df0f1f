/*
 * Plain holder whose fields match the JSON that SicapServer's autenticacao builds.
 */
package br.gov.to.tce.model.adm;

/**
 * Stand-in for the core library's answer to a login: the unit, its user, the system and the
 * remessa that the key opens.
 */
public class AdmAutenticacao {

	private Integer idSistema;
	private int exercicio;
	private int remessa;
	private UnidadeGestora unidadeGestora;
	private String usuario;

	public Integer getIdSistema() {
		return idSistema;
	}

	public void setIdSistema(Integer idSistema) {
		this.idSistema = idSistema;
	}

	public int getExercicio() {
		return exercicio;
	}

	public void setExercicio(int exercicio) {
		this.exercicio = exercicio;
	}

	public int getRemessa() {
		return remessa;
	}

	public void setRemessa(int remessa) {
		this.remessa = remessa;
	}

	public UnidadeGestora getUnidadeGestora() {
		return unidadeGestora;
	}

	public void setUnidadeGestora(UnidadeGestora unidadeGestora) {
		this.unidadeGestora = unidadeGestora;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
}
