/*
 * Carries printer status results out to callers: the model name, a status code, ink names,
 * remaining amounts and raw ink status codes. setParam is empty, so nothing is read from a Bundle;
 * the values arrive through the setters, and getExternInkStatus translates the raw codes with the
 * help of the remaining amounts.
 */
package com.epson.iprint.shared;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

public class SharedParamStatus extends SharedParam implements Serializable {
    private static final long serialVersionUID = 1810612490181007537L;

    private String mcsModelName = null;
    private ArrayList<String> arrayOutInkName = null;
    private ArrayList<Integer> arrayOutInkRemain = null;
    private ArrayList<Integer> mEscprLibInkStatus = null;
    private int miReturnStatus = 4;


    @Override
    public void setParam(Bundle param) throws SharedDataException{
    }
    public void setPrinter_name(String name){mcsModelName = name;}

    public void setPrinter_status(int status){miReturnStatus = status;}

    public String getPrinter_name() {
        return mcsModelName;
    }

    public int getPrinter_status() {
        return miReturnStatus;
    }

    public ArrayList<String> getArrayOutInkName(){ return  arrayOutInkName; }

    /**
     * Stores the caller's list by reference, so the clear methods empty that same list.
     */
    public void setArrayOutInkName(ArrayList<String> List) {
        this.arrayOutInkName = List;
    }
    public void clearArrayOutInkName(){
        arrayOutInkName.clear();
    }

    public ArrayList<Integer> getArrayOutInkRemain(){ return  arrayOutInkRemain; }

    public void setArrayOutInkRemain(ArrayList<Integer> List) {
        this.arrayOutInkRemain = List;
    }
    public void clearArrayOutInkRemain(){
        arrayOutInkRemain.clear();
    }

    /**
     * Maps each raw code by position. A code of 0 gives 0, or 2 when the remaining amount at the
     * same index is 0. Codes 1 and 2 pass through, -1 and -3 give 2, and anything else gives -1.
     * For example, codes [0, 0, -3, 7] with remaining amounts [0, 40, ...] give [2, 0, 2, -1]. A
     * code of 0 needs a remaining amount at its index. Returns null when no raw codes were set.
     */
    public ArrayList<Integer> getExternInkStatus(){
        if(mEscprLibInkStatus == null) return  null;
        ArrayList<Integer> result = new ArrayList<Integer>(mEscprLibInkStatus.size());
        for(int j = 0; j<mEscprLibInkStatus.size(); j++){
            int tempInt = -1;
            switch(mEscprLibInkStatus.get(j)){
                case 0:
                    if(arrayOutInkRemain.get(j) == 0) tempInt = 2;
                    else tempInt = 0;

                    break;
                case 1:
                    tempInt = 1;
                    break;
                case 2:
                    tempInt = 2;
                    break;
                case -1:
                case -3:
                    tempInt = 2;
                    break;
                default:
                    tempInt = -1;
                    break;
            }
            result.add(tempInt);
        }


        return result;
    }
    public void setEscprlibInkStatus(ArrayList<Integer> List) {
        this.mEscprLibInkStatus = List;
    }
}
