/*
 * Holds one customer record (SID, team, customer ID, name and IMID) as five String fields, each
 * with its own getter and setter.
 */
package com.belmevex.vn.data.object;

/**
 * There is no constructor with arguments, so every field stays null until its setter is called.
 */
public class CustCID {
    private String SID;
    private String Team_ID;
    private String Cust_ID;
    private String Cust_Name;
    private String Cust_IMID;

    public String getSID(){
        return SID;
    }

    public void setSID(String value){
        this.SID = value;
    }

    public String getTeam_ID(){
        return Team_ID;
    }

    public void setTeam_ID(String value){
        this.Team_ID = value;
    }

    public String getCust_ID(){
        return Cust_ID;
    }

    public void setCust_ID(String value){
        this.Cust_ID = value;
    }

    public String getCust_Name(){
        return Cust_Name;
    }

    public void setCust_Name(String value){
        this.Cust_Name = value;
    }

    public String getCust_IMID(){
        return Cust_IMID;
    }

    public void setCust_IMID(String value){
        this.Cust_IMID = value;
    }
}
