/*
 * Holds one fuel or service entry for a station, combining what the server reports with what the
 * user enters. The user's values take precedence: getPrice prefers user_price and isChecked
 * prefers userThinksExists. hasUserChanged tells whether the user's input differs from the
 * server's data.
 */
package com.jalsario.gasbyme.model;

public class GasService {

	private int id;
	private String name;
	private String desc;
	private Integer icon=null;
	private boolean existsOnServer = false;
	private Double server_price;
	private Double user_price;
	/**
	 * Null means the user gave no opinion, so isChecked falls back to existsOnServer.
	 */
	private Boolean userThinksExists;

    /**
     * Holds one of the PRICE_ constants; it stays PRICE_TEMPORARY until setServerPrice runs.
     */
    private int price_code = PRICE_TEMPORARY;

	public static final int PRICE_CONFIRMED = 1;
	public static final int PRICE_TEMPORARY = 2;
	public static final int PRICE_COMMON_IN_AREA = 3;

	private int color;

    public GasService(int id, String name, Integer icon, String desc){

        this.id=id;
        this.name=name;
        this.desc = desc;
        this.icon=icon;
    }

	public void setExistsOnServer(boolean exist){//assigned to true when service exists on backend
		this.existsOnServer = exist;
	}

	public Boolean isExistOnServer(){
		return this.existsOnServer;
	}

	public boolean isChecked(){
		return userThinksExists!=null?userThinksExists:existsOnServer;
	}

	public Boolean isUserThinksExists(){
		return this.userThinksExists;
	}

	public void setUserThinksExists(Boolean newval){
		this.userThinksExists = newval;
	}

	/**
	 * With a server flag true, a user flag true and no user price, this returns false; entering
	 * any user price makes it true.
	 */
	public boolean hasUserChanged(){

		if(userThinksExists == null)return false;

		return user_price!=null || existsOnServer!=userThinksExists;
	}
	
    public String getName(){
        
    	return name;        
    }

	public int getId(){

		return id;
	}

	public Integer getIcon(){
		
		return icon;
	}
	
	public int getColor(){
		
		return color;
	}

    public boolean hasPrice(){
        return server_price!=null || user_price!=null;
    }

	public Double getServerPrice(){
        return server_price;
	}

    public Double getUserPrice(){
        return user_price;
    }

    public Double getPrice(){

        return user_price==null?server_price:user_price;
    }

	/**
	 * price_code is unboxed into an int, so a null code throws NullPointerException; any server
	 * price also marks the service as existing on the server.
	 */
	public void setServerPrice(Double newVal, Integer price_code){
		this.server_price = newVal;
        this.price_code = price_code;
        setExistsOnServer(true);
	}

    public void setUserPrice(Double newVal){
        this.user_price = newVal;
        // Clearing the price with null also clears the user's opinion, so isChecked reverts to the
        // server flag.
        setUserThinksExists(newVal != null ? true : null);
    }

	public String getDesc(){
		return desc;
	}

    public Integer getPriceCode() { return price_code; }

}
