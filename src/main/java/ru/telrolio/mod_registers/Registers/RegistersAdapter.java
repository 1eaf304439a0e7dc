/*
 * Renders each Register of a shared list as a card inside a LinearLayout, acting like a list
 * adapter without a ListView. notifyDataSetChanged inflates every card from scratch, while
 * reloadView rebinds one existing child in place through the same getView, so child index i always
 * shows list entry i. getView fills the header texts, one to three reading blocks through
 * SetIndications, the send, history and rename controls, the already-sent summary and the
 * verification hint. SetIndications reaches Register fields by reflection, and a TextWatcher
 * writes typed readings back into the Register that onSendClick later checks and setValDiff
 * compares. The context must be an ActivityBase, and the send and history actions work only when
 * it is a RegistersActivity.
 */
package ru.telrolio.mod_registers.Registers;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Listners.TextInputListener;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;

public class RegistersAdapter {
    protected Context ctx;
    private LayoutInflater lInflater;
    /**
     * The list given to the constructor is kept by reference, so changes made elsewhere to its
     * entries show up on the next bind.
     */
    private ArrayList<Register> MeterArray;
    /**
     * Stays null until setLayout is called; getView(int) and reloadView read it without a check,
     * so they need setLayout first.
     */
    private LinearLayout MainLayout;


    public RegistersAdapter(Context context, ArrayList<Register> cAlist) {
        ctx = context;
        MeterArray = cAlist;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setLayout(LinearLayout layout)
    {
        MainLayout = layout;
    }

    public void notifyDataSetChanged()
    {
        // With no layout set, this does nothing; otherwise every old card is dropped and a new one
        // is inflated per entry, in list order.
        if (MainLayout != null) {
            MainLayout.removeAllViews();
            for (int position = 0; position < MeterArray.size(); position++) {
                // The layout is passed only so the inflated card gets matching layout params;
                // attachToRoot is false in getView, so addView does the attaching.
                View v = getView(position, MainLayout, null);
                MainLayout.addView(v);
            }
        }
    }

    public View getView(int position)
    {
        // Returns the card at the list position, or null when that position has no child yet.
        if (position >= MainLayout.getChildCount())
            return null;
        else
            return MainLayout.getChildAt(position);
    }

    public void reloadView(int position)
    {
        // Positions beyond the current child count are ignored, so a reload that arrives before
        // the cards are built is dropped.
        if (position < MainLayout.getChildCount()) {
            // The parent can be null here because a non-null convertView is never inflated again,
            // only rebound.
            getView(position, null, MainLayout.getChildAt(position));
        }
    }

    /**
     * Binds list entry position into convertView, or into a freshly inflated counter layout when
     * convertView is null, and returns that view.
     */
    public View getView(int position, ViewGroup parent, View convertView) {
        // используем созданные, но не используемые view
        View view = convertView;
        final Register register = MeterArray.get(position);
        if (view == null) {
            view = lInflater.inflate(R.layout.counter, parent, false);
        }

        //#region Картинка счетчика
        ImageView img = view.findViewById(R.id.img);
        TextView t = view.findViewById(R.id.type);
        // A Type not listed keeps whatever image and label the view already had from inflation or
        // an earlier bind.
        switch (register.Type) {
            case WATER_C:
                img.setImageResource(R.drawable.pic_water_c);
                t.setText(R.string.water_c);
                break;
            case WATER_H:
                img.setImageResource(R.drawable.pic_water_h);
                t.setText(R.string.water_h);
                break;
            case ELECTRO:
                img.setImageResource(R.drawable.pic_electro);
                t.setText(R.string.electro);
                break;
            case WARM:
                img.setImageResource(R.drawable.pic_warm);
                t.setText(R.string.warm);
                break;
            case GAS:
                img.setImageResource(R.drawable.pic_gas);
                t.setText(R.string.gas);
                break;
        }
        // The card is captured so the send handler can later find the value blocks inside it.
        final View card = view;
        // The rename dialog starts with the current name and hands the entered text and the
        // register to the context when it is a TextInputListener; nothing here changes
        // register.Name.
        view.findViewById(R.id.img_change_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Введите название счетчика");

                LinearLayout l = new LinearLayout(ctx);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                l.setLayoutParams(layout);
                l.setOrientation(LinearLayout.VERTICAL);

                final EditText nm_ed = new EditText(ctx);
                nm_ed.setLayoutParams(layout);
                nm_ed.setHint("Название счетчика...");
                if ( register.Name!= null && !register.Name.equals(""))
                    nm_ed.setText(register.Name);
                l.addView(nm_ed);

                builder.setView(l);

                builder.setPositiveButton("Ввод", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ctx instanceof TextInputListener) {
                            ((TextInputListener)ctx).OnTextInput(nm_ed.getText().toString(), register);
                        }
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });
        // A non-empty custom name replaces the type label set by the switch above.
        if ( register.Name!= null && !register.Name.equals(""))
            t.setText(register.Name);
        //#endregion

        //#region Верхние тексты
        ((TextView) view.findViewById(R.id.number)).setText("Номер: " + register.serialNumber);
        TextView tx = view.findViewById(R.id.verification);
        // This formatter is reused below for the already-sent date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        tx.setText("Дата поверки: " + (register.dateVerification == null ? "" : sdf.format(register.dateVerification)));
        //#endregion

        //#region Основные поля ввода счтчика
        view.findViewById(R.id.value_n).setVisibility(View.GONE);
        view.findViewById(R.id.value_p).setVisibility(View.GONE);
        SetIndications(view.findViewById(R.id.value), register, "");
        if (register.tariffs == 3) {
            SetIndications(view.findViewById(R.id.value_n), register, "_n");
            SetIndications(view.findViewById(R.id.value_p), register, "_p");
        }
        if (register.tariffs ==2) {
            SetIndications(view.findViewById(R.id.value_n), register, "_n");
        }
        //#endregion

        //#region кнопка отправки и ее лоадер
        final Button btn_send = view.findViewById(R.id.btn_send);
        final View load_send = view.findViewById(R.id.load_send);
        final TextView sendTxt = view.findViewById(R.id.btn_send_txt);
        // The click goes to onSendClick in this class, which validates before anything is sent.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick(register, load_send, btn_send, card);
            }
        });
        // When sending is not allowed, the button is replaced by the server message. A non-empty
        // shutdown cause overrides that message and dims the whole card, undimmed first on a rebind.
        view.setAlpha(1);
        if (!register.canSend)
        {
            btn_send.setVisibility(View.GONE);
            sendTxt.setVisibility(View.VISIBLE);
            sendTxt.setText(register.canSendDataMessage);
            if (register.shutdownCause != null && !register.shutdownCause.equals(""))
            {
                view.setAlpha(0.5f);
                sendTxt.setText("Причина отключения: " + register.shutdownCause);
            }
        }
        else
        {
            btn_send.setVisibility(View.VISIBLE);
            sendTxt.setVisibility(View.INVISIBLE);
        }
        //#endregion

        //#region Кнопка Истории
        Button btn_history = view.findViewById(R.id.btn_history);
        // The history button does nothing unless the context is a RegistersActivity.
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctx instanceof RegistersActivity)
                    ((RegistersActivity)ctx).onHistoryClick(register);
            }
        });
        //#endregion

        //#region Уже переданные показания
        if (register.alredy_send > 0 || register.alredy_send_n > 0 || register.alredy_send_p > 0) {
            view.findViewById(R.id.txt_alredy_send).setVisibility(View.VISIBLE);
            String txt_alredy_send = "Вы уже передавали показания " +
                    (register.alredy_send_date != null ? sdf.format(register.alredy_send_date) : "");
            if (register.alredy_send > 0) {
                // The plain label is used only for a single-tariff register with no night or peak
                // last value; otherwise the first value is labelled as the day reading.
                if (register.tariffs <= 1 &&
                        register.counter_value_n <= 0 &&
                        register.counter_value_p <= 0)
                    txt_alredy_send += "\nПоказания - " +
                            String.format(Locale.getDefault(), "%010.3f", register.alredy_send).replace(",", ".");
                else
                    txt_alredy_send += "\nДневные показания - " +
                            String.format(Locale.getDefault(), "%010.3f", register.alredy_send).replace(",", ".");
            }
            if (register.alredy_send_n > 0)
                txt_alredy_send += "\nНочные показания - " +
                        String.format(Locale.getDefault(), "%010.3f", register.alredy_send_n).replace(",", ".");
            if (register.alredy_send_p > 0)
                txt_alredy_send += "\nПиковые показания - " +
                        String.format(Locale.getDefault(), "%010.3f", register.alredy_send_p).replace(",", ".");
            ((TextView) view.findViewById(R.id.txt_alredy_send)).setText(txt_alredy_send);
        } else
            view.findViewById(R.id.txt_alredy_send).setVisibility(View.GONE);
        //#endregion

        //#region Дата поверки скоро
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        Date monthAhead = calendar.getTime();
        if (register.dateVerification != null && register.dateVerification.after(now) && register.dateVerification.before(monthAhead))
            view.findViewById(R.id.txt_verifi_soon).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.txt_verifi_soon).setVisibility(View.GONE);
        //#endregion

        ((ActivityBase) ctx).setFonts(view);
        return view;
    }

    //Установка данных в блок ввода показаний
    void SetIndications(View view, Register register, String n_p)
    {
        // Binds one reading block, where n_p is "", "_n" or "_p": the tariff label comes from the
        // string resource named tariff_cnter plus the suffix, and the Register fields are found by
        // name through reflection.
        view.setVisibility(View.VISIBLE);
        try {
            if (register.tariffs > 1) {
                view.findViewById(R.id.txt_tariff).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.txt_tariff)).setText(ResHandler.getString(ctx, "tariff_cnter" + n_p));
            } else {
                view.findViewById(R.id.txt_tariff).setVisibility(View.GONE);
            }

            // With "_n" this reads counter_value_n and CurrentIndications_N; a missing field
            // throws NoSuchFieldException, which is caught below and leaves the rest of the block
            // unbound.
            Field f = Register.class.getDeclaredField("counter_value" + n_p);
            Field fCI = Register.class.getDeclaredField("CurrentIndications" + n_p.toUpperCase());

            TextView val_txt_last = view.findViewById(R.id.txt_last);
            val_txt_last.setText(ctx.getString(R.string.counter_last, register.unit));

            TextView val_last = view.findViewById(R.id.val_last);
            // The last reading is padded to ten characters with three decimals; commas become dots
            // so the text matches the dot form used everywhere else.
            val_last.setText(String.format(Locale.getDefault(), "%010.3f",
                    (double) f.get(register)).replace(",", "."));

            EditText val_curr = view.findViewById(R.id.val_curr);
            // A rebound card drops the watcher of its previous bind, which the tag holds.
            if (val_curr.getTag() instanceof TextWatcher) val_curr.removeTextChangedListener((TextWatcher) val_curr.getTag());
            // A current reading of zero or below shows an empty field. The old watcher is removed
            // before this setText so the new text is not written into the register of the previous
            // bind.
            if ((double) fCI.get(register) > 0)
                val_curr.setText(String.format(Locale.getDefault(), "%.3f", (double) fCI.get(register)).replace(",", "."));
            else
                val_curr.setText("");

            TextView val_diff = view.findViewById(R.id.val_diff);
            setValDiff(val_diff, register, fCI, f);

            // Attached only after the field is filled, so the initial setText does not fire it;
            // later edits update the register and its difference as the user types.
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Double.parseDouble needs a dot, so empty text, "-" or "1,5" fails and
                        // drops into the reset branch.
                        fCI.set(register, Double.parseDouble(s.toString()));
                        setValDiff(val_diff, register, fCI, f);

                    } catch (Exception ex) {
                        try {
                            // Unparseable input resets the current reading to 0, which onSendClick
                            // then treats as not filled in.
                            fCI.set(register, 0.0);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        val_diff.setText(ctx.getText(R.string.empty_counter));
                        val_diff.setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            // The tag keeps the watcher so the next bind of this card can remove it.
            val_curr.setTag(watcher);
            val_curr.addTextChangedListener(watcher);

            if (!register.canSend) {
                val_curr.setEnabled(false);
            } else {
                val_curr.setEnabled(true);
            }

            // Read-only registers hide the entry and difference rows, others show them. With 2 or 3
            // tariffs, the last-reading label and value get the taller height instead.
            if (!register.canSend) {
                view.findViewById(R.id.val_curr).setVisibility(View.GONE);
                view.findViewById(R.id.val_diff).setVisibility(View.GONE);
                view.findViewById(R.id.txt_curr).setVisibility(View.GONE);
                view.findViewById(R.id.txt_diff).setVisibility(View.GONE);
                if (register.tariffs == 3 || register.tariffs == 2) {
                    // The new heights are written into the existing LayoutParams objects of the
                    // two last-reading views.
                    ViewGroup.LayoutParams txt_lp = val_txt_last.getLayoutParams();
                    txt_lp.height = (int) ctx.getResources().getDimension(R.dimen.counter_texts_height_ext);
                    ViewGroup.LayoutParams val_lp = val_last.getLayoutParams();
                    val_lp.height = txt_lp.height;
                }
            } else {
                view.findViewById(R.id.val_curr).setVisibility(View.VISIBLE);
                view.findViewById(R.id.val_diff).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txt_curr).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txt_diff).setVisibility(View.VISIBLE);
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // обработчик нажатия на кнопку отправки показаний
    protected void onSendClick(Register register, View load_send, Button btn_send, View view) {
        if (ctx instanceof RegistersActivity) {
            boolean hasErr = false;
            // Each reading the tariff count requires must be positive; every empty one is flagged
            // through needFill, and all of them are checked before any result is reported.
            if (register.CurrentIndications <= 0) {
                hasErr = true;
                ((RegistersActivity)ctx).ViewLayer.needFill(view.findViewById(R.id.value).findViewById(R.id.val_curr));
            }
            if (register.tariffs > 1 && register.CurrentIndications_N <= 0) {
                hasErr = true;
                ((RegistersActivity)ctx).ViewLayer.needFill(view.findViewById(R.id.value_n).findViewById(R.id.val_curr));
            }
            if (register.tariffs > 2 && register.CurrentIndications_P <= 0) {
                hasErr = true;
                ((RegistersActivity)ctx).ViewLayer.needFill(view.findViewById(R.id.value_p).findViewById(R.id.val_curr));
            }

            // Any reading that grows by more than limit_value stops the send with a toast, before
            // the empty-field result is shown. With a last value of 100, a current value of 250
            // and a limit of 100, the growth is 150, so nothing is sent.
            if (register.CurrentIndications - register.counter_value > register.limit_value ||
                    register.CurrentIndications_P - register.counter_value_p > register.limit_value ||
                    register.CurrentIndications_N - register.counter_value_n > register.limit_value)
            {
                Toast.makeText(ctx, R.string.too_match_counter, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasErr) {
                // Both dialog buttons share this listener, and only the positive button passes the
                // send on to the activity.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ((RegistersActivity)ctx).onSendClick(register, load_send, btn_send);
                        }
                    }
                };
                new AlertDialog.Builder(ctx)
                        .setTitle("Предупреждение")
                        .setMessage("Перед отправкой проверьте введенные данные")
                        .setPositiveButton("Отправить", onClickListener)
                        .setNegativeButton("Отмена", onClickListener)
                        .setCancelable(true)
                        .show();
            }
            else
                Toast.makeText(ctx, R.string.zero_counter, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows current minus last when the current reading is greater, else the empty-counter text,
     * then colours the text red when the shown number exceeds limit_value.
     */
    protected void setValDiff(TextView view, Register register, Field fCI, Field f) throws IllegalAccessException {
        if ((double) fCI.get(register) > (double) f.get(register)) {
            view.setText(String.format(Locale.getDefault(), "%010.3f",
                    (double) fCI.get(register) - (double) f.get(register)).replace(",", "."));
        } else {
            view.setText(ctx.getText(R.string.empty_counter));
        }
        // The colour is chosen by parsing the shown text back into a number: 000150.500 against a
        // limit of 100 gives red.
        if (Double.parseDouble(view.getText().toString()) > register.limit_value)
            view.setTextColor(ColorHandler.getColorByRes(ctx, R.color.red));
        else
            view.setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
    }
}
