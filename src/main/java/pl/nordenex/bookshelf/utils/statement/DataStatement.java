/*
 * Holds one statement record: its identifier, language, title and message text, an optional action
 * button with label and target, an optional checkbox with label, and an active flag. Values are
 * set once in the constructor and only read through getters. Being Serializable lets a list of
 * these records travel inside an Intent bundle.
 */
package pl.nordenex.bookshelf.utils.statement;

import java.io.Serializable;

public class DataStatement implements Serializable {

    private String MessageID;
    private String Language;
    private String Title;
    private String Message;
    private boolean IsButtonAction;
    private String ButtonActionText;
    private String ButtonAction_Action;
    private boolean isCheckBox;
    private String CheckBoxText;
    private boolean IsStatementActive;

    /**
     * Arguments are positional, with flags between the strings, so callers must keep this order:
     * message id, language, title, message, button flag, button text, button target, checkbox
     * flag, checkbox text, active flag.
     */
    public DataStatement(String messageID, String language, String title, String message, boolean isButtonAction, String buttonActionText, String buttonAction_Action, boolean isCheckBox, String checkBoxText, boolean isStatementActive) {
        MessageID = messageID;
        Language = language;
        Title = title;
        Message = message;
        IsButtonAction = isButtonAction;
        ButtonActionText = buttonActionText;
        ButtonAction_Action = buttonAction_Action;
        this.isCheckBox = isCheckBox;
        CheckBoxText = checkBoxText;
        IsStatementActive = isStatementActive;
    }

    public String getMessageID() {
        return MessageID;
    }

    public String getLanguage() {
        return Language;
    }

    public String getTitle() {
        return Title;
    }

    public String getMessage() {
        return Message;
    }

    public boolean isButtonAction() {
        return IsButtonAction;
    }

    public String getButtonActionText() {
        return ButtonActionText;
    }

    public String getButtonAction_Action() {
        return ButtonAction_Action;
    }

    public boolean isCheckBox() {
        return isCheckBox;
    }

    public String getCheckBoxText() {
        return CheckBoxText;
    }

    public boolean isStatementActive() {
        return IsStatementActive;
    }
}
