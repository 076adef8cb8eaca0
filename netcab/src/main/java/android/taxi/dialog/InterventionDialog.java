/*
 * Shows a cancelable list of intervention reasons for one target and hands the chosen reason back
 * to the caller. The constructor stores the target data and wires the buttons straight away. One
 * intervention request is prefilled with the device id, the target and the target id. Each reason
 * button writes its reason onto that request, passes it to the callback and then closes the
 * dialog.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.util.NetCabSettings;
import android.view.View;

public class InterventionDialog extends TaxiDialog {

    private Target target;
    private String androidId;
    private int idTarget;
    /**
     * Receives the filled request, and it runs before dismiss in every button handler.
     */
    private IInterventionDialog callback;

    public InterventionDialog(Context context, int themeResId, String androidId, Target target, int idTarget, IInterventionDialog callback) {
        super(context, themeResId, R.layout.dialog_intervention, false, TaxiDialogType.InterventionDialog);
        this.target = target;
        this.androidId = androidId;
        this.idTarget = idTarget;
        this.callback = callback;


        setCancelable(true);

        // Must come after the fields are assigned, because the request built in setUpViews reads
        // androidId, idTarget and target.
        setUpViews();
    }

    private void setUpViews(){
        // All five buttons share this one request object, and each click overwrites Reason before
        // the object is handed on.
        final DriverCommunicationProtocolMessage.DCPMInterventionRequest DcpmInterventionRequest = new DriverCommunicationProtocolMessage().new DCPMInterventionRequest(androidId);
        DcpmInterventionRequest.IdTarget = idTarget;
        DcpmInterventionRequest.Target = target;

        findViewById(R.id.btnInterventionReasonOne).setOnClickListener((v)->{
            DcpmInterventionRequest.Reason = "INTERVENTION_BROKEN";
            callback.onInterventionSelected(DcpmInterventionRequest);
            dismiss();
        });

        findViewById(R.id.btnInterventionReasonTwo).setOnClickListener((v)->{
            DcpmInterventionRequest.Reason = "INTERVENTION_CRASHED";
            callback.onInterventionSelected(DcpmInterventionRequest);
            dismiss();
        });

        findViewById(R.id.btnInterventionReasonThree).setOnClickListener((v)->{
            DcpmInterventionRequest.Reason = "INTERVENTION_COPS";
            callback.onInterventionSelected(DcpmInterventionRequest);
            dismiss();
        });

        findViewById(R.id.btnInterventionReasonFour).setOnClickListener((v)->{
            DcpmInterventionRequest.Reason = "INTERVENTION_TRAFFIC_JAM";
            callback.onInterventionSelected(DcpmInterventionRequest);
            dismiss();
        });

        findViewById(R.id.btnInterventionReasonFive).setOnClickListener((v)->{
            DcpmInterventionRequest.Reason = "INTERVENTION_OTHER";
            callback.onInterventionSelected(DcpmInterventionRequest);
            dismiss();
        });

        // The fifth button is hidden only when the company id is 815 and the dispatch type is 3 or
        // 4. For example, company 815 with dispatch type 2 still shows it.
        if (NetCabSettings.getCompanyId() == 815 && (target.getDispatchType() == 3 || target.getDispatchType() == 4)) {
            // For company 815, dispatch types 3 and 4 offer no "other" reason
            findViewById(R.id.btnInterventionReasonFive).setVisibility(View.GONE);
        }
        else {
            // Reset explicitly so the button's visibility follows the current settings, whatever
            // the layout defines.
            findViewById(R.id.btnInterventionReasonFive).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the caller to receive the request with Reason already set.
     */
    public interface IInterventionDialog{
        public void onInterventionSelected(final DriverCommunicationProtocolMessage.DCPMInterventionRequest DcpmInterventionRequest);
    }
}
