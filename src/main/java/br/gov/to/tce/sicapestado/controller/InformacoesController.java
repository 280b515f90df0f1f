/*
 * JavaFX controller for the information screen, showing the authenticated session's unit, user,
 * year and remittance along with a table of update notices. initialize reads everything from
 * Session, so Session.getAdmAutenticacao() and its unit must be set before the FXML is loaded, or
 * a NullPointerException follows. The notices table shows a placeholder message when there are
 * none and shows dates as day/month/year. The unit label reopens login when clicked and turns the
 * color Session.AZUL while the mouse is over it.
 */
package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.model.InformacaoAtualizacao;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.application.Util;
import br.gov.to.tce.sicapestado.application.Validation;

import de.jensd.fx.glyphs.materialicons.MaterialIconView;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;

public class InformacoesController implements Initializable, Validation {
	
    /**
     * These fields are filled by FXMLLoader by matching fx:id names before initialize runs, so
     * each name must match the FXML.
     */
    @FXML
    private MaterialIconView iconUnidadeGestora;

    @FXML
    private MaterialIconView iconResponsavel;
	
    @FXML
    private Label labelUnidadeGestoraIcon;

    @FXML
    public Label labelUnidadeGestora;

    @FXML
    private Label labelResponsavelIcon;

    @FXML
    public Label labelResponsavel;
	
    @FXML
    public Label labelAno;

    @FXML
    public Label labelRemessa;
    
    @FXML
    private TableView<InformacaoAtualizacao> tableView;

    @FXML
    private TableColumn<InformacaoAtualizacao, LocalDateTime> tcData;

    @FXML
    private TableColumn<InformacaoAtualizacao, String> tcDescricao;
    
    @FXML
    private TableColumn<InformacaoAtualizacao, String> tcMotivo;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		this.labelUnidadeGestora.setText(Session.getAdmAutenticacao().getUnidadeGestora().getNome());
		this.labelResponsavel.setText(Session.getAdmAutenticacao().getUsuario());
		// Concatenating with "" turns the year, and the remittance below, into text; a null value
		// would show as "null".
		this.labelAno.setText(Session.getAdmAutenticacao().getExercicio()+"");
		this.labelRemessa.setText(Session.getAdmAutenticacao().getRemessa() + "");
				
	    // PropertyValueFactory finds the value by reflection through the named property, so
	    // renaming a getter in InformacaoAtualizacao breaks that column silently.
	    tcData.setCellValueFactory(new PropertyValueFactory<InformacaoAtualizacao, LocalDateTime>("data"));
	    tcDescricao.setCellValueFactory(new PropertyValueFactory<InformacaoAtualizacao, String>("descricao"));
	    tcMotivo.setCellValueFactory(new PropertyValueFactory<InformacaoAtualizacao, String>("motivo"));		

	    if(Session.getInformacaoAtualizacao() != null) {
		    // Copies the session list into an observable list, so the table does not see later
		    // changes to the session list.
		    tableView.setItems(FXCollections.observableArrayList(Session.getInformacaoAtualizacao()));		    	
	    }
	    
	    // Shown whenever the table has no rows, covering both a null notice list and an empty one.
	    tableView.setPlaceholder(new Label(Util.StringUTF8("Não há novas atualizações no momento.")));
		
	    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy"); // Formato de exibição da data

        // Replaces the default cell so that only the day, month and year are shown and the time
        // part is hidden.
        tcData.setCellFactory(column -> new TableCell<InformacaoAtualizacao, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime date, boolean empty) {
                super.updateItem(date, empty);
                if (date != null && !empty) {
                    setText(formatter.format(date));
                } else {
                    // Cells are reused while scrolling, so empty or null cells must clear their
                    // text or they would keep an older row's date.
                    setText(null);
                }
            }
        });
        
		labelUnidadeGestoraIcon.setTooltip(new Tooltip("Trocar de Unidade"));
	}

	@Override
	public boolean validate() {
		// This screen has no input, so validation always passes.
		return true;
	}
	
    @FXML
    void handleMouseClicked(MouseEvent event) {
    	// Any click on the unit label goes back to login, which is how the user changes unit.
    	LoginController.abrirLogin();
    }

    @FXML
    void handleMouseExited(MouseEvent event) {
    	// Restores black on exit, matching the Session.AZUL highlight set on enter; both the label
    	// and the icon must change together.
    	labelUnidadeGestoraIcon.setTextFill(Paint.valueOf("black"));
    	iconUnidadeGestora.setFill(Paint.valueOf("black"));
    }

    @FXML
    void handleMouseEntered(MouseEvent event) {
    	labelUnidadeGestoraIcon.setTextFill(Paint.valueOf(Session.AZUL));
    	iconUnidadeGestora.setFill(Paint.valueOf(Session.AZUL));
    }
}
