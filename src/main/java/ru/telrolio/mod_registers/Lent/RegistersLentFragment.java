/*
 * Hosts the registers strip and owns the Registers list that its data and view layers read and
 * replace. onCreateView builds both layers, links the loading view, then loads the list from the
 * local store and from the server. needVerify scans the list once per fragment instance for
 * registers whose verification falls before a month from now and that have no shutdown cause,
 * filters them through the stored show records in checkShowRegisterDate, and queues the rest.
 * Notices are shown one at a time in a BottomDialog tagged "NeedVerifyDlg", and each dismissal
 * brings up the next queued one.
 */
package ru.telrolio.mod_registers.Lent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;
import ru.telrolio.mod_registers.RegisterShowDate;

public class RegistersLentFragment extends Fragment implements LoadDataIntf, DialogInterface.OnDismissListener {
    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;
    /**
     * Shared list: RegistersLentView.Binding reads it and RegistersLentData clears and refills it
     * after each server reply.
     */
    ArrayList<Register> Registers = new ArrayList<>();
    /**
     * Registers found due in the single scan; filled once and never cleared.
     */
    ArrayList<Register> Verifications = new ArrayList<>();
    /**
     * Queue of notices still to show; showVerifyDialog removes the head as it shows it.
     */
    ArrayList<Register> VerificationsForShow = new ArrayList<>();
    /**
     * Set by the first needVerify call that has an activity, after which the scan never runs again
     * in this instance.
     */
    boolean alrdyShowVrfy = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.registers_lent, container, false);

        // The host activity must be an ActivitySubjectArea, since both layers and setFonts cast to
        // it.
        IODataLayer = new RegistersLentData((ActivitySubjectArea) getActivity(),this,view);
        ViewLayer = new RegistersLentView((ActivitySubjectArea) getActivity(),this,view);
        ((RegistersLentData)IODataLayer).setLoad(((RegistersLentView)ViewLayer).getLoad());

        LoadDataLocal();
        ((RegistersLentData)IODataLayer).LoadDataServ();
        ((ActivitySubjectArea) getActivity()).setFonts(view);
        return view;
    }

    /**
     * Nothing from this fragment, including Registers, is written to the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void LoadDataSwipe() {
        // Emptying the list first makes LoadDataLocal read the store again, because it reads only
        // into an empty list.
        Registers.clear();
        LoadDataLocal();
        ((RegistersLentData)IODataLayer).LoadDataServ();
        // After the first scan, needVerify only shows the next queued notice when none is open. The
        // server callback calls it again as well.
        if (alrdyShowVrfy) needVerify();
    }

    void LoadDataLocal(){
        // With a list already present, for example on a repeat call, the store is not read and
        // only Binding runs.
        if (Registers.size()==0){
            String[] search = {LocalDataManager.accountId};
            ArrayList<IdentityObject> registColl = StoreBase.GetObjectList(Register.class, " accountId=? ",search);
            if (registColl.size()>0) {
                for (IdentityObject regl : registColl) {
                    Registers.add((Register) regl);
                }
            }
        }
        // Runs even when nothing was loaded, so an empty list hides the strip.
        Binding();
    }

    void Binding() {
        ((RegistersLentView)ViewLayer).Binding();
    }

    public void needVerify(){
        // Without an activity the scan is skipped and the flag stays false, so a later call still
        // performs it.
        if (getActivity() != null && !alrdyShowVrfy) {
            alrdyShowVrfy = true;
            Calendar calendar = Calendar.getInstance();
            // Example: now 10 March gives 10 April, so a register dated 9 April or any past date
            // qualifies.
            calendar.add(Calendar.MONTH, 1);
            Date monthAhead = calendar.getTime();
            for (Register r : Registers) {
                if (r.dateVerification != null) {
                    // A register with a non-empty shutdownCause gets no notice however near its
                    // date is.
                    if (r.dateVerification.before(monthAhead) && (r.shutdownCause == null || r.shutdownCause.equals(""))){
                        Verifications.add(r);
                    }
                }
            }
            for (Register v : Verifications){
                // True from the check means suppress, so only registers allowed right now are
                // queued.
                if (!checkShowRegisterDate(v)){
                    VerificationsForShow.add(v);
                }
            }
        }

        // Only the head of the queue is shown here, and only while no notice is open; the rest
        // follow through onDismiss. This runs even when the scan is skipped.
        if (VerificationsForShow.size() > 0 && getChildFragmentManager().findFragmentByTag("NeedVerifyDlg") == null) {
           showVerifyDialog(VerificationsForShow.get(0));
        }
    }

    // Returns true if the verification dialog for this register should not be shown now
    private boolean checkShowRegisterDate(Register v){
        try {
            AccountOtherInfo otherInfo = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
            // A stored AccountOtherInfo with is_mosoblerc set suppresses notices for every
            // register; any exception from this lookup is ignored and the show-record checks below
            // run instead.
            if (otherInfo != null && otherInfo.is_mosoblerc) {
                return true;
            }
        } catch (Exception ignored) {}
        boolean result = true;
        RegisterShowDate regFirstForDate = (RegisterShowDate) StoreBase.GetObject(RegisterShowDate.class, " serialNumber = ?", new String[]{v.serialNumber});
        // No record means the notice was never shown for this serial number, so it is shown.
        if (regFirstForDate == null) result = false;
        else {
            Date today = new Date();
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(today);
            int currentMonth = calendarNow.get(Calendar.MONTH);
            int currentDay = calendarNow.get(Calendar.DAY_OF_MONTH);
            int currentDayOfYear = calendarNow.get(Calendar.DAY_OF_YEAR);
            if (Objects.equals(regFirstForDate.status, "Истек")) {
                Calendar calendarFirstShow = Calendar.getInstance();
                calendarFirstShow.setTime(regFirstForDate.showDate);
                // Expired status: shown again once the day of year is later than the day of the
                // last showing, or the year is, so at most once a day.
                if (currentDayOfYear > calendarFirstShow.get(Calendar.DAY_OF_YEAR) ||
                        calendarNow.get(Calendar.YEAR) > calendarFirstShow.get(Calendar.YEAR)) {
                    result = false;
                }
            } else if (Objects.equals(regFirstForDate.status, "Истекает") && regFirstForDate.verificationDate.after(today)) {
                // Reached only for an expiring record whose verification date is still in the
                // future; once that date passes the else branch shows the notice at once.
                Calendar calendarFirstShow = Calendar.getInstance();
                calendarFirstShow.setTime(regFirstForDate.showDate);
                int monthFirstShow = calendarFirstShow.get(Calendar.MONTH);
                int dayFirstShow = calendarFirstShow.get(Calendar.DAY_OF_MONTH);
                // Expiring status with a future date: shown again 14 or more days after the last
                // showing in the same month, or in any later month or year. Example: last shown
                // 5 March, shown again from 19 March or from 1 April.
                if (monthFirstShow == currentMonth && currentDay >= (dayFirstShow + 14)) {
                    result = false;
                } else if (currentMonth > monthFirstShow ||
                        calendarNow.get(Calendar.YEAR) > calendarFirstShow.get(Calendar.YEAR))
                    result = false;
            } else {
                // Any other status, or an expiring record whose date has passed, shows the notice
                // now, and NeedVerifyDlg then stores a fresh record with the new status.
                result = false;
            }
        }
        return result;
    }

    /**
     * Drops the queue head before showing v, which both callers pass as that head.
     */
    private void showVerifyDialog(Register v){
        if (VerificationsForShow.size() > 0) {
            VerificationsForShow.remove(0);
        }
        try {
            // The dialog class is named in the frag_need_verify resource, so a NeedVerifyDlg
            // subclass can be used; it needs a no-argument constructor and must cast to
            // NeedVerifyDlg.
            Class frag = Class.forName(getString(R.string.frag_need_verify));
            NeedVerifyDlg verifDlg = (NeedVerifyDlg) frag.newInstance();
            verifDlg.Verification = v;
            BottomDialog dlg = new BottomDialog(verifDlg);
            // Uses the tag that needVerify checks, so a second notice is not opened over this one.
            dlg.show(getChildFragmentManager(), "NeedVerifyDlg");
        } catch (IllegalAccessException | java.lang.InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the activity named in activ_registers with the chosen chip type under the "types"
     * extra.
     */
    void Click(Register.Types type){
        try {
            Intent i = new Intent(getActivity(), Class.forName(getString(R.string.activ_registers)));
            i.putExtra("types",type);
            getActivity().startActivity(i);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The host must be MainActivity; while its activBottomFragmentStr is set, the next notice
        // waits for a later dismissal or needVerify call.
        if (((MainActivity) Objects.requireNonNull(getActivity())).activBottomFragmentStr == null) {
            if (VerificationsForShow.size() > 0) {
                showVerifyDialog(VerificationsForShow.get(0));
            }
        }
    }
}
