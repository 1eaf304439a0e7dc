/*
 * Builds the body of a notice that a meter's verification has expired or is about to, and records
 * that it was shown. onCreateView reads the register placed in Verification, writes the message,
 * and stores a RegisterShowDate for that serial number.
 * RegistersLentFragment.checkShowRegisterDate reads that record later to decide when the notice
 * may appear again. The close button and the replace button both dismiss the parent dialog, and
 * the replace button first asks the host activity to open the counter service screen.
 */
package ru.telrolio.mod_registers.Lent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.Objects;

import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;
import ru.telrolio.mod_registers.RegisterShowDate;

public class NeedVerifyDlg extends Fragment {

    /**
     * Register this notice is about, set by the caller before the view is created; onCreateView
     * reads its nameType, dateVerification and serialNumber without null checks, so it and its
     * date must be non-null.
     */
    Register Verification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.need_verify, container, false);

        view.findViewById(R.id.img_close).setOnClickListener(v -> {
            // The parent is the dialog hosting this fragment, and dismissing it closes the whole
            // notice.
            if (getParentFragment() instanceof DialogInterface.OnDismissListener) {
                ((DialogFragment) getParentFragment()).dismiss();
            }
        });

        TextView txt = view.findViewById(R.id.txt);
        Date today = new Date();
        String Type = Verification.nameType;
        String sType = "";
        // Only the two water type names get a label; any other nameType leaves sType empty, so the
        // text runs straight from "счётчика " to " №" and the serial number.
        if (Objects.equals(Type, "Холодная вода"))
            sType = "Холодного водоснабжения";
        else if (Objects.equals(Type, "Горячая вода"))
            sType = "Горячего водоснабжения";
        // A verification date already past gives the expired wording, and a date today or later
        // gives the expiring one; the next line appends the type and number to whichever was set.
        txt.setText(today.after(Verification.dateVerification) ? "Истек срок поверки счётчика " : "Истекает срок поверки счётчика ");
        txt.setText(txt.getText() + sType + " №" + Verification.serialNumber);

        // The first word of the text ("Истек"/"Истекает") is stored as the status of this showing
        RegisterShowDate regFirstForDate = new RegisterShowDate();
        regFirstForDate.serialNumber = Verification.serialNumber;
        regFirstForDate.status = txt.getText().toString().split(" ")[0];
        regFirstForDate.showDate = new Date();
        regFirstForDate.verificationDate = Verification.dateVerification;
        // Saved against the serial number, so the record for this meter now holds the time of this
        // showing and the status that later throttling depends on.
        StoreBase.SetObject(RegisterShowDate.class, regFirstForDate, " serialNumber = ?", new String[]{regFirstForDate.serialNumber});

        Button btn_replace = view.findViewById(R.id.btn_replace);
        btn_replace.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("service_counter", true);
            if (getActivity() instanceof MainActivityListener) {
                ((MainActivityListener) getActivity()).openPush(intent);
            }
            if (getParentFragment() instanceof DialogInterface.OnDismissListener) {
                ((DialogFragment) getParentFragment()).dismiss();
            }
        });
        // getBtnVis decides whether the replace button appears; this class keeps it hidden.
        btn_replace.setVisibility(getBtnVis());
        if (getActivity() instanceof ActivityBase)
            ((ActivityBase) getActivity()).setFonts(view);
        return view;
    }

    /**
     * Hook for subclasses to show the replace button; the base returns GONE.
     */
    protected int getBtnVis() {
        return View.GONE;
    }
}
