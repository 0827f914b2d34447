/*
 * Holds the data for one menu entry: image and menu ids, class and package names, app identifiers
 * and flags for install, remote availability and menu visibility.
 */
package epson.print;

public class IconTextArrayItem {
	String ClassName;
	String PackageName;
	int imageID;
	int menuId;
	int AppDiscId;
	String appId;
	boolean isInstall;
	String googleStoreUrl;
	boolean 	isRemoteAvailable;
	boolean			showMenu;
	String 	key;
	
	IconTextArrayItem() {
		imageID = 0;
		menuId = 0;
		showMenu = true;
	}

	/**
	 * Fixes the package to epson.print and sets isRemoteAvailable and showMenu to true.
	 */
	IconTextArrayItem(int id, int menu, String cls ) {
		imageID = id;
		menuId = menu;
		PackageName = "epson.print";
		ClassName = cls;
		isRemoteAvailable = true;
		showMenu = true;
	}
}
