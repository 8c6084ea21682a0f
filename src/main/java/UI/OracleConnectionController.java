/*
 * Backs an FXML form for a database connection described by data source, service name, port,
 * schema and credentials. showConnection copies a matching OracleConnection into the fields or
 * starts a blank one. collectConnection writes the fields back into that same held object.
 * isChanged and isAuthenticationChanged compare the fields against the held object, so one of the
 * first two must have run. validateConnection and the test button build a separate
 * OracleConnection from the form through formConnection, so checking or trying values leaves the
 * held one untouched until collectConnection runs.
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
import migration.OracleConnector;
import mapping.ConnectParameters;
import mapping.OracleConnection;
import mapping.Project;
import UI.dialogs.Dialogs;

public class OracleConnectionController implements ConnectionController, Initializable {
	
	/**
	 * The connection being edited; null until showConnection or collectConnection assigns it, and
	 * getConnection hands out this same object.
	 */
	private OracleConnection connection = null;

	@FXML
	private Label title;

	@FXML
	private Button btnOracleTest;

	

	@FXML
	private TextField dataSource;

	@FXML
	private TextField serviceName;

	@FXML
	private TextField port;

	@FXML
	private TextField userName;

	@FXML
	private PasswordField password;

	@FXML
	private TextField schema;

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
			title.setText(String.format("%s Connection [%s]", role.name(), "Oracle DB"));
			// Only an OracleConnection fills the fields; null or another type gets a new blank
			// connection and leaves the fields holding whatever text they already had.
			if (parameters != null && parameters instanceof OracleConnection) {
				connection = (OracleConnection)parameters;
				dataSource.setText(connection.getDataSource());
				serviceName.setText(connection.getServiceName());

				chkSaveAuthentication.setSelected(connection.isSaveAuthentication());
				userName.setText(connection.getUserName());
				// A null or empty stored password shows as an empty field.
				if (connection.getPassword() != null && !connection.getPassword().isEmpty()) {
					password.setText(connection.getPassword());
				} else {
					password.setText("");
				}
				// A port of zero or below shows as blank rather than "0"; collectConnection turns
				// that blank back into 0, so the value round-trips.
				if (connection.getPort() > 0) {
					port.setText(Integer.toString(connection.getPort()));
				} else {
					port.setText("");
				}
				schema.setText(connection.getSchema());
			} else {
				// Create a new blank connection
				connection = new OracleConnection(project,role,loadAuthentication);
			}
		} catch (Exception ex) {
			// Falls back to the exception's class name when it has no message, so the dialog
			// always has some text.
			Dialogs.showError("Unexpected Error",
							  ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
		}
	}
	
	/**
	 * Writes the form into the held connection, creating a blank one first if showConnection never
	 * ran, and returns that same object rather than a copy.
	 */
	@Override
	public ConnectParameters collectConnection(Project project, ConnectParameters.ConnectionRole role, boolean loadAuthentication) {
		// Collect data from the form
		if (connection == null) {
			// Create a new blank connection
			connection = new OracleConnection(project,role,loadAuthentication);
		}
		connection.setDataSource(dataSource.getText());
		connection.setServiceName(serviceName.getText());
		connection.setSchema(schema.getText());

		// Credentials are written only when user name, password or save flag differ from the held
		// ones; a failure is shown in a dialog, and the port is still collected afterwards.
		if (isAuthenticationChanged()) {
			try {
				connection.setAuthentication(userName.getText(),password.getText(),chkSaveAuthentication.isSelected());
			} catch (Exception ex) {
				Dialogs.showError(project, "Failure while setting Authentication",ex);
			}
		}

		// A blank or non-numeric port such as "" or "abc" fails parseInt and is stored as 0;
		// "1234" is stored as 1234.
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
	 * Only the server fields are locked; user name, password and the save box stay editable either
	 * way.
	 */
	@Override
	public void setEditable(boolean canChange) {
		dataSource.setEditable(canChange);
		serviceName.setEditable(canChange);
		port.setEditable(canChange);
		schema.setEditable(canChange);
	}

	/**
	 * Covers the server fields only; credential differences are reported by
	 * isAuthenticationChanged instead.
	 */
	@Override
	public boolean isChanged() {
		if (connection == null) return false;
		// An unparsable port counts as 0, matching what collectConnection would store, so a blank
		// field against a stored 0 is not a change.
		int intPort = 0;
		try {
			intPort = Integer.parseInt(port.getText());
		} catch (Exception e) {}
		
		return !(equalsOrBothEmpty(connection.getDataSource(),dataSource.getText())
				 && equalsOrBothEmpty(connection.getServiceName(),serviceName.getText())
				 && equalsOrBothEmpty(connection.getSchema(),schema.getText())
				 && connection.getPort() == intPort);
	}
	
	@Override
	public boolean isSaveAuthentication() {
		return chkSaveAuthentication.isSelected();
	}
	
	@Override
	public boolean isAuthenticationChanged() {
		// Reads the held connection without a null check, so connection must already be set.
		return !(equalsOrBothEmpty(password.getText(), connection.getPassword())
				&& equalsOrBothEmpty(userName.getText(), connection.getUserName())
				&& chkSaveAuthentication.isSelected() == connection.isSaveAuthentication());
	}

	/**
	 * @return a connection holding the form's values, leaving the edited connection as it is
	 */
	private OracleConnection formConnection() {
		// The port is handed over as raw field text, not parsed here.
		return new OracleConnection(connection == null ? null : connection.getProject()
		                           ,dataSource.getText()
		                           ,userName.getText()
		                           ,password.getText()
		                           ,port.getText()
		                           ,serviceName.getText()
		                           ,schema.getText());
	}

	/**
	 * Checks the form's values rather than the held connection and shows only the first collected
	 * error, returning false in that case.
	 */
	@Override
	public boolean validateConnection(String srcMsg) {
		OracleConnection c = formConnection();
		List<LogEntry> eList = new ArrayList<LogEntry>();
		if (!c.collectErrors(eList,srcMsg)) {		
			Dialogs.showError(connection.getProject()
					         ,"Invalid Server Properties"
					         ,eList.get(0).getMessage());		
			return false;
		}
		return true;
	}


	/**
	 * Tries a live connection with the form's values and reports the outcome in a dialog; the held
	 * connection is not modified.
	 */
	@FXML
	private void handleOracleTestConnection(ActionEvent event) {
		try {
			OracleConnection c = formConnection();
			OracleConnector server = new OracleConnector(null);
			try {
				server.connect(c.getDataSource(), c.getPort(), c.getServiceName(), c.getSchema(),  c.getUserName(), c.getPassword());
				server.disconnect();
				Dialogs.showInfo("Connection Test Success"
								,String.format("Able to connect to server %s with the given credentials.",c.getDataSource()));
			} catch (Exception e) {
				Dialogs.showError("Connection Test Failed",e.getMessage());
			} finally {
				server.disconnect();
			}

		} catch (Exception ex) {
			// Reached for failures outside the connect attempt, such as building the form
			// connection; this dialog adds the stack trace text.
			Dialogs.showError("Unexpected Error"
							 ,String.format("%s\n%s",ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage(),LogEntry.stackTraceText(ex)));
		}


	}

}
