/*
 * Backs an FXML form for a server connection described by server name, port and credentials.
 * showConnection loads a matching RemedyConnection into the fields or starts a blank one, and
 * collectConnection writes the fields back into that same held object. isChanged and
 * isAuthenticationChanged measure the form against the held object, so one of those two calls must
 * come first. The test button and validateConnection work on a separate RemedyConnection built by
 * formConnection, so neither alters the held connection.
 */
package UI;

import static app.util.AppConstants.equalsOrBothEmpty;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import diagnostics.LogEntry;
import migration.ArServer;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.RemedyConnection;
import UI.dialogs.Dialogs;

public class RemedyConnectionController implements ConnectionController, Initializable {
	/**
	 * The connection being edited; null until showConnection or collectConnection sets it, and
	 * returned as is by getConnection.
	 */
	private RemedyConnection connection = null;

	@FXML
	private Label title;

	@FXML
	private TextField serverName;

	@FXML
	private TextField userName;

	@FXML
	private PasswordField password;

	@FXML
	private TextField port;

	@FXML
	private Button btnRemedyTest;

	@FXML
	private CheckBox chkSaveAuthentication;

	

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	@Override
	public void setTitle(String title) {
		this.title.setText(title);
	}

	@Override
	public void showConnection(ConnectParameters.ConnectionRole role, ConnectParameters parameters, Project project, boolean loadAuthentication) {
		try {
			title.setText(String.format("%s Connection [%s]", role.name(), "Remedy"));
			// Any other type or null yields a new blank connection without touching the fields,
			// which keep their previous text.
			if (parameters != null && parameters instanceof RemedyConnection) {
				connection = (RemedyConnection)parameters;
				serverName.setText(connection.getServerName());

				chkSaveAuthentication.setSelected(connection.isSaveAuthentication());
				userName.setText(connection.getUserName());
				if (connection.getPassword() != null && !connection.getPassword().isEmpty()) {
					password.setText(connection.getPassword());
				} else {
					password.setText("");
				}
				// A stored port of 0 or less is shown as blank, and collectConnection maps that
				// blank back to 0.
				if (connection.getPort() > 0) {
					port.setText(Integer.toString(connection.getPort()));
				} else {
					port.setText("");
				}
			} else {
				// Create a new blank connection
				connection = new RemedyConnection(project,role,loadAuthentication);
			}
		} catch (Exception ex) {
			Dialogs.showError("Unexpected Error"
							 ,ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
		}
	}
	
	/**
	 * Fills the held connection from the form, creating a blank one when none exists yet, and
	 * returns that same instance.
	 */
	@Override
	public ConnectParameters collectConnection(Project project, ConnectParameters.ConnectionRole role, boolean loadAuthentication) {
		// Collect data from the form
		if (connection == null) {
			// Create a new blank connection
			connection = new RemedyConnection(project,role,loadAuthentication);
		}
		connection.setServerName(serverName.getText());

		// setAuthentication is called only if user name, password or save flag changed; a failure
		// shows a dialog but the port below is still set.
		if (isAuthenticationChanged()) {
			try {
				connection.setAuthentication(userName.getText(),password.getText(),chkSaveAuthentication.isSelected());
			} catch (Exception ex) {
				Dialogs.showError(project, "Failure while setting Authentication",ex);
			}
		}

		// Unparsable port text, e.g. "" or "x1", is stored as 0; "4000" becomes 4000.
		try {
			int pt = Integer.parseInt(port.getText());
			connection.setPort(pt);
		} catch (Exception e) {
			connection.setPort(0);
		}

		return connection;
	}

	@Override
	public ConnectParameters getConnection() {
		return connection;
	}

	/**
	 * Attempts a real connection using the form's values, not the held connection, and reports
	 * success or the failure message.
	 */
	@FXML
	public void handleRemedyTestConnection(ActionEvent event) {
		try {
			// Get the connection information from the form
			RemedyConnection c = formConnection();
			ArServer server = new ArServer(null, false);
			try {
				server.connect(c.getServerName(), c.getUserName(), c.getPassword(), c.getPort());
				server.disconnect();
				Dialogs.showInfo("Connection Test Success"
								,String.format("Able to connect to server %s with the given credentials.",c.getServerName()));
			} catch (Exception e) {
				Dialogs.showError("Connection Test Failed",e.getMessage());
			} finally {
				server.disconnect();
			}

		} catch (NoClassDefFoundError err) {
			Dialogs.showError("AR System API is not correctly linked.",
							 "Set the path to the API library using the Migration Studio configuration tool, then restart Migration Studio.");
		} catch (Exception ex) {
			Dialogs.showError("Unexpected Error"
					         ,String.format("%s\n%s",ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage(),LogEntry.stackTraceText(ex)));
		}

	}

	/**
	 * Only server name and port are locked; the credential fields stay editable.
	 */
	@Override
	public void setEditable(boolean canChange) {
		serverName.setEditable(canChange);
		port.setEditable(canChange);
	}

	@Override
	public boolean isChanged() {
		// Compares server name and port only; a blank or non-numeric port counts as 0, the same
		// value collectConnection stores.
		if (connection == null) return false;
		int intPort = 0;
		try {
			intPort = Integer.parseInt(port.getText());
		} catch (Exception e) {}
		
		return !(equalsOrBothEmpty(connection.getServerName(),serverName.getText())
				 && connection.getPort() == intPort);
	}
	
	@Override
	public boolean isSaveAuthentication() {
		return chkSaveAuthentication.isSelected();
	}
	
	@Override
	public boolean isAuthenticationChanged() {
	 // Dereferences the held connection directly, so it must be set before this is called.
	 return !(equalsOrBothEmpty(password.getText(),connection.getPassword())
	  && equalsOrBothEmpty(userName.getText(),connection.getUserName())
	  && chkSaveAuthentication.isSelected() == connection.isSaveAuthentication());
	}

	/**
	 * @return a connection holding the form's values, leaving the edited connection as it is
	 */
	private RemedyConnection formConnection() {
		// The port goes to the constructor as the field's raw text.
		return new RemedyConnection(connection == null ? null : connection.getProject()
		                           ,serverName.getText()
		                           ,userName.getText()
		                           ,password.getText()
		                           ,port.getText());
	}

	/**
	 * Validates the values typed in the form and shows just the first collected error; returns
	 * false when collectErrors reports a problem.
	 */
	@Override
	public boolean validateConnection(String sourceMsg) {
		RemedyConnection c = formConnection();
		List<LogEntry> eList = new ArrayList<LogEntry>();
		if (!c.collectErrors(eList,sourceMsg)) {		
			Dialogs.showError(connection.getProject()
					         ,"Invalid Server Properties"
					         ,eList.get(0).getMessage());		
			return false;
		}
		return true;
	}

}
