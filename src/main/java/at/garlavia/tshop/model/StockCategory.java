/*
 * A node in a tree of stock categories. Each node holds its products, its child categories, its
 * parent and a slash-separated path. Products and subcategories sort by title through one shared
 * comparator.
 */
package at.garlavia.tshop.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StockCategory implements StockItem
{
	private String id, title;
	private String path = "/";
	private final ArrayList<StockItem> stock = new ArrayList<>();
	private final ArrayList<StockCategory> subcategories = new ArrayList<>();	
	
	private StockCategory parent;

	/**
	 * The comparator orders by raw `String.compareTo` on titles, so the order is case-sensitive,
	 * with uppercase letters sorting before lowercase ones.
	 */
	Comparator<StockItem> comp = new Comparator<StockItem>() {
		@Override
		public int compare(StockItem item0, StockItem item1) {
			return item0.getTitle().compareTo(item1.getTitle());
		}
	};

	
	public StockCategory() {}
	/**
	 * With no parent, the path stays "/". With a parent, the path is the parent's path plus the
	 * title and a slash: parent "/", title "Drinks" gives "/Drinks/".
	 */
	public StockCategory(String title, StockCategory parent) 
	{
		this.title=title;
		if(parent!=null) {
			this.parent=parent;
			addSubcategory(parent);
			path = parent.getPath() + title + "/";
		}
	}

	public String getTitle() {
		return title;
	}
	
	public void add(Product product) {
		this.stock.add(product);
	}
	public void addSubcategory(StockCategory cat) {
		subcategories.add(cat);
	}

	/**
	 * Returns the live list, not a copy, so callers' changes alter this category.
	 */
	public ArrayList<StockItem> getStock() {
		return stock;
	}

	public void sortStock() {
		Collections.sort(stock, comp);
	}
	public void sortSubCategories() {
		Collections.sort(subcategories, comp);
	}

	public ArrayList<StockCategory> getSubcategories() {
		return subcategories;
	}
	
	public StockCategory getParent() {
		return parent;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPath()
	{
		return path;
	}

}
