/*
 * Checked error that SharedParamPhoto and SharedParamScan throw from setParam when a Bundle value
 * is out of range or missing; ParaName stays null unless set.
 */
package com.epson.iprint.shared;

class ParametersErrorException extends SharedDataException{
   private String ParaName;

    public ParametersErrorException(){ super("parameter error");}
    public ParametersErrorException(String message){ super(message); }
    public ParametersErrorException(String message, Throwable cause){
        super(message, cause);
    }

    public String getParaName() { return ParaName; }
    public void setParaName(String name) { ParaName = name; }
}
