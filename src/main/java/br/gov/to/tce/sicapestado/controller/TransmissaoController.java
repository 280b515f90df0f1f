/*
 * Controller of the screen that sends the remessa: initialize fills four labels from the session's
 * authentication data, and handleEnviar first refuses in three cases, checked in order (a
 * finalization message from AutenticacaoService, pending update files, a test key). Otherwise it
 * zips the XML files of the session folder into temp.zip and encrypts that into tempChave.zip. It
 * then hands that path to TransmissaoService. The send button's disabled state is shared with
 * validate: once a send succeeds the button stays disabled, and validate then exits without
 * asking.
 */
package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.application.RemessaAP;
import br.gov.to.tce.application.SicapFactory;
import br.gov.to.tce.model.Arquivo;
import br.gov.to.tce.sicapestado.application.ApplicationException;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.application.Util;
import br.gov.to.tce.sicapestado.application.Validation;
import br.gov.to.tce.sicapestado.atualizacao.ArquivosAtualizacao;
import br.gov.to.tce.sicapestado.service.AutenticacaoService;
import br.gov.to.tce.sicapestado.service.TransmissaoService;
import br.gov.to.tce.util.Envio;
import br.gov.to.tce.util.Zip;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.paint.Paint;

public class TransmissaoController implements Initializable, Validation {
    
    @FXML
    public Label labelUnidadeGestora;
    
    @FXML
    public Label labelResponsavel;
    
    @FXML
    public Label labelAno;
    
    @FXML
    public Label labelRemessa;
    
    @FXML
    private JFXButton buttonEnviar;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        labelUnidadeGestora.setText(Session.getAdmAutenticacao().getUnidadeGestora().getNome());
        labelResponsavel.setText(Session.getAdmAutenticacao().getUsuario());
        // Concatenating with "" turns the numeric exercise year into the label's String.
        labelAno.setText(""+Session.getAdmAutenticacao().getExercicio());
        labelRemessa.setText(""+Session.getAdmAutenticacao().getRemessa());
    }
    
    @FXML
    public void handleEnviar(ActionEvent evt) {
    	// Fetched before the finalization check, though only the second branch reads it.
    	List<Arquivo> arquivosAtualizacao = ArquivosAtualizacao.getArquivosParaAtualizacao(); 
        String mensagem = AutenticacaoService.remessaFinalizada();
    	// A non-empty message means the remessa cannot be sent; the blocking error alert is the
    	// only effect, and the button is left untouched.
    	if (mensagem != null && !mensagem.isEmpty()) {
    		Util.errorAlert(mensagem).showAndWait();
    		return;
    	}
    	else if(arquivosAtualizacao !=null && !arquivosAtualizacao.isEmpty()) {
    		Util.warningAlert("Temos uma nova atualização disponível!\n"
        		+ "Por favor, feche o Analizador e abra-o novamente para aplicar a atualização.").show();
    		return;
    	}else if(Session.isChaveTeste()) {
    		Util.warningAlert("Não é possível enviar os arquivos XML's. \n"
            		+ "Essa é uma versão para Testes. \n"
            		+ "Obrigado.").show();
            return;
    	}
        try {
            buttonEnviar.setText("Enviando! \n Aguarde ...");
            buttonEnviar.setTextFill(Paint.valueOf("Red"));
            buttonEnviar.setDisable(true);
            buttonEnviar.setCursor(Cursor.WAIT);
            
            // Only for the SicapAp system are the session folder and RemessaAP.listaArquivos
            // passed to Envio.capitalizeSendFiles, and this happens before zipping.
            if (SicapFactory.getSistema() == SicapFactory.Sistema.SicapAp){
				Envio.capitalizeSendFiles(Session.getFilePath(), RemessaAP.listaArquivos);				
			}
            
            // compactar replaces "temp" with "tempChave" in the zip's file name, so temp.zip here
            // becomes exactly the tempChave.zip sent below; both names must change together.
            this.compactar(Session.getFilePath() + File.separator + "temp.zip", Session.getFilePath());
            TransmissaoService service = new TransmissaoService();
            service.transmitirRemessa(Session.getFilePath() + File.separator + "tempChave.zip");
            Util.informationAlert("Remessa enviada com sucesso.").show();
        } catch (ApplicationException e) {
        	Util.warningAlert(e.getMessage()).show();
            e.printStackTrace();
            buttonEnviar.setDisable(false);
        }
		// Reached after success and after an ApplicationException, restoring text, colour and
		// cursor but not the disabled state.
		buttonEnviar.setText("Enviar Remessa");
		buttonEnviar.setTextFill(Paint.valueOf("Black"));
		buttonEnviar.setCursor(Cursor.DEFAULT);
		PrincipalController.desabilitarBotaoVoltar();
    }
    
    /**
     * Deletes any earlier zip, zips the XML files of caminho, then encrypts them into the same
     * folder with "temp" replaced by "tempChave" in the file name and deletes the plain zip. Every
     * failure surfaces as ApplicationException.
     */
    private void compactar(String arquivoZip, String caminho) throws ApplicationException {
		//Cria diretório se não existe
		criaDiretorio(arquivoZip);
		// Excluindo Zip anterior
		try {
			if(new File(arquivoZip).exists()) {
				new File(arquivoZip).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApplicationException(e.getMessage());
		}
		
		try {
			// An exception from Zip.zipFolder is replaced by a fixed message, so its own message
			// reaches only the console.
			Zip.zipFolder(caminho, Zip.FileType.XML , arquivoZip);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApplicationException("Erro ao compactar os arquivos XML's.");
		}
	      
		// Encriptando o arquivo de envio. Only the file name gets "tempChave", so a folder whose
		// path holds "temp" is kept; both streams are closed before the plain zip is deleted.
		File zip = new File(arquivoZip);
		try (FileInputStream deschaveado = new FileInputStream(zip);
				FileOutputStream chaveado = new FileOutputStream(new File(zip.getParentFile(), zip.getName().replace("temp", "tempChave")))) {
			br.gov.to.tce.application.Util.encrypt(deschaveado, chaveado);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new ApplicationException(e.getMessage());
		} catch (Throwable e) {
			System.out.println(e.getMessage());
			throw new ApplicationException("Erro ao encriptar o arquivo de envio.");
		}
		// Reached only when encryption succeeded and both streams are closed; on failure the plain
		// zip stays until the next call.
		zip.delete();
	}
    
    /**
     * Creates the folder that arquivoDestino names or will live in: a path ending in Envio.barra
     * is itself the folder, otherwise its parent is used, so ".../remessa/temp.zip" makes
     * ".../remessa". mkdirs also creates missing ancestors.
     */
    public static void criaDiretorio(String arquivoDestino) throws ApplicationException {
		//Cria diretório se não existe
    	try {
			File pasta = new File(arquivoDestino);
			File diretorio = pasta;
			if (!arquivoDestino.endsWith(Envio.barra)) {
				// For a bare file name getParent() is null and new File(null) throws
				// NullPointerException, which the catch below turns into an ApplicationException.
				diretorio = new File(pasta.getParent());
			}
			if (!diretorio.exists()) {
				diretorio.mkdirs();
			}
		} catch (Exception e) {
			throw new ApplicationException(e.getMessage());
		}
    }
	
	/**
	 * Never returns true: with the send button enabled the user is asked, and OK ends the process
	 * with status -10; with it disabled the process ends at once. Any other answer returns false.
	 */
	@Override
	public boolean validate() {
		if (!buttonEnviar.isDisable()) {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Confirmação");
			alert.setHeaderText(null);
			alert.setContentText("Deseja realmente finalizar o SICAP Analisador? A sua remessa ainda não foi enviada.");
			Optional<ButtonType> resultado = alert.showAndWait();
			// Closing the dialog gives an empty Optional, so nothing happens and false is
			// returned.
			resultado.ifPresent(b -> {
				if (b.equals(ButtonType.OK)) {
					System.exit(-10);
				}
			});
		} else {
			System.exit(-10);
		}
		return false;
	}
    
}
