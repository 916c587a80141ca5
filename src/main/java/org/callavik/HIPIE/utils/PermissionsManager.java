/*
 * Answers permission questions about a user and a contract element, composition element,
 * composition or contract; every check here returns true whatever username and object it is given,
 * null included, so callers that gate viewing, editing, running or template creation on these
 * methods are never refused.
 */
package org.callavik.HIPIE.utils;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionElement;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractElement;

/**
 * Element-level checks return boxed Boolean while composition-level ones return primitive boolean;
 * which overload runs is picked at compile time from the static type of the second argument.
 */
public class PermissionsManager
{
	//****************************************************************************
	//						Composition Element Level Permissions
	//****************************************************************************

	public static Boolean userCanView(String username, ContractElement ce)
	{
		return true;
	}

	public static Boolean userCanEdit(String username, ContractElement ce)
	{
		return true;
	}
	
	public static Boolean userCanRun(String username, ContractElement ce)
	{
		return true;
	}
	
	public static Boolean userCanView(String username, CompositionElement ce)
	{
		return true;
	}
	
	public static Boolean userCanEdit(String username, CompositionElement ce)
	{
		return true;
	}
	
	public static Boolean userCanRun(String username, CompositionElement ce)
	{
		return true;
	}
	
	
//****************************************************************************
//              		Composition Level Permissions
//****************************************************************************

	
	public static boolean userCanEdit(String username, Composition cmp)
	{
		return true;
	}

	public static boolean userCanEdit(String username, Contract cmp)
	{
		return true;
	}
	
	public static boolean userCanCreateTemplate (String username, Composition cmp)
	{
		return true;
	}
	
}
