package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

/**
 * Makes a cell of legacy cell attributes.
 */
public class LegacyTelbetixCellConverter {

    /**
     * The cell of the object code of the args' type and parameter, e.g. code X with Ogg CNCLI is
     * CN;CLI;X, shown with the args' graphic component.
     */
    public static TelbetixDataCell convert(String code, String value, LegacyTelbetixCellConverterArgs args) {
        TelbetixDataObj obj = LegacyTelbetixColumnConverter.convert(null, null, args).getObj();
        obj.setK(code);
        TelbetixDataCell cell = new TelbetixDataCell();
        cell.setObj(obj);
        cell.setValue(value);
        cell.setShape(args.getCmp());
        return cell;
    }
}
