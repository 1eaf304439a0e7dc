/*
 * Builds four category chips, for water, electricity, heating and gas, in the ChipGroup once in
 * the constructor, each hidden at first and opening the registers screen for its type when tapped.
 * Binding runs after each list change: it hides all four chips, then shows those matching the Type
 * of at least one register, with cold and hot water sharing one chip. The whole strip is hidden
 * when the list is empty.
 */
package ru.telrolio.mod_registers.Lent;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.ChipGroup;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;

public class RegistersLentView extends BaseViewLayerFragment {
    ChipGroup chip;

    View water;
    View electro;
    View warm;
    View gas;

    protected RegistersLentView(ActivitySubjectArea ctx, Fragment frag, View view) {
        super(ctx,frag,view);

        chip = MainView.findViewById(R.id.chip);
        // Clears any chips already in the group, so only the four built here remain.
        chip.removeAllViews();

        water = setViewChip(R.drawable.ic_water,ctx.getString(R.string.water),Register.Types.WATER);
        electro = setViewChip(R.drawable.ic_electro,ctx.getString(R.string.electro),Register.Types.ELECTRO);
        warm = setViewChip(R.drawable.ic_warm,ctx.getString(R.string.warm),Register.Types.WARM);
        gas = setViewChip(R.drawable.ic_gas,ctx.getString(R.string.gas),Register.Types.GAS);

    }

    View getLoad() { return MainView.findViewById(R.id.load); }

    View setViewChip(int img, String s, Register.Types type){
        // Inflated without a parent; the view is added to the chip group at the end of this
        // method.
        View view = LayoutInflater.from(ctx).inflate(R.layout.lent_chip,null);
        Button btn = view.findViewById(R.id.btn);
        btn.setText(s);
        btn.setOnClickListener(v -> ((RegistersLentFragment)frag).Click(type));
        try {
            // The icon is tinted black; if a null drawable throws here, the chip is still added
            // with its default image.
            Drawable drawable = ctx.getDrawable(img);
            int color = ColorHandler.getIntColorByRes(ctx, R.color.black);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            ((ImageView) view.findViewById(R.id.img)).setImageDrawable(drawable);
        } catch (NullPointerException ignore){
        }
        view.setVisibility(View.GONE);
        chip.addView(view);
        return view;
    }

    void Binding(){
        water.setVisibility(View.GONE);
        electro.setVisibility(View.GONE);
        warm.setVisibility(View.GONE);
        gas.setVisibility(View.GONE);

        for (Register r: ((RegistersLentFragment)frag).Registers){
            // Register types not listed here leave every chip as it is.
            switch (r.Type){
                case WATER_C:
                case WATER_H:{ water.setVisibility(View.VISIBLE); } break;
                case ELECTRO:{ electro.setVisibility(View.VISIBLE); } break;
                case WARM:{ warm.setVisibility(View.VISIBLE); } break;
                case GAS:{ gas.setVisibility(View.VISIBLE); } break;
            }
        }
        // The strip is shown when the list has any register, even one whose type matches no chip.
        if (((RegistersLentFragment)frag).Registers.size() > 0) MainView.setVisibility(View.VISIBLE);
        else MainView.setVisibility(View.GONE);
    }
}
