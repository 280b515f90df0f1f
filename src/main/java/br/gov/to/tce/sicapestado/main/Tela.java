/*
 * Maps each screen to its FXML resource and a numeric id, so the four steps can be found by their
 * position.
 */
package br.gov.to.tce.sicapestado.main;

/**
 * The views of the program. The four steps have ids 0 to 3 in the order they are shown.
 */
public enum Tela {
	INFORMACOES(0, "Informacoes.fxml"),
	SELECAO_ARQUIVOS(1, "SelecaoArquivos.fxml"),
	VALIDACAO(2, "Validacao.fxml"),
	TRANSMISSAO(3, "Transmissao.fxml"),
	PRINCIPAL(-1, "Principal.fxml"),
	LOGIN(-2, "Login.fxml");

	private final int id;
	private final String fxml;

	Tela(int id, String fxml) {
		this.id = id;
		this.fxml = fxml;
	}

	public int getId() {
		return id;
	}

	public String getFxml() {
		return "/br/gov/to/tce/sicapestado/view/" + fxml;
	}

	/**
	 * Scans every constant for a matching id, so any id other than 0 to 3, -1 or -2 gives null;
	 * for example, getTela(4) returns null.
	 */
	public Tela getTela(int id) {
		for (Tela tela : values()) {
			if (tela.id == id) {
				return tela;
			}
		}
		return null;
	}
}
