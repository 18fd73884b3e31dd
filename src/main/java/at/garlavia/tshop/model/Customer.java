/*
 * Holds an invoice recipient's name, address and email, fixed at construction, so callers can
 * print or compare the fields without any null checks.
 */
package at.garlavia.tshop.model;

/**
 * The recipient of an invoice. Null values are kept as "".
 */
public class Customer
{
	private final String name;
	private final String address;
	private final String email;

	public Customer(String name, String address, String email)
	{
		this.name = name != null ? name : "";
		this.address = address != null ? address : "";
		this.email = email != null ? email : "";
	}

	public String getName()
	{
		return name;
	}

	public String getAddress()
	{
		return address;
	}

	public String getEmail()
	{
		return email;
	}
}
