/*
 * Stand-in for the host platform's form view interface: what plugins ask of the view they run in.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String userObject);

    void openUrl(String url);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    IFormView getView(String pageId);

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void close();

    void createControlIndex(List<Control> controls);

    /** Asks the client to call the plugins back (clientCallBack) under this name. */
    void addClientCallBack(String name);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack);


    void showMessage(String message, String detail, MessageTypes type);

    void showSuccessNotification(String message, Integer showTime);

    IFormView getMainView();
}
