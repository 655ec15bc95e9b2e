/*
 * Gives Lua scripts a global `json` table whose Encode and Decode functions convert between Lua
 * tables and JSON text using org.json. Decode picks an array or object parser from the first
 * character, then walks the parsed tree and recurses into nested arrays and objects to build
 * nested LuaTables. Encode first asks isArray whether every key is a positive integer, which picks
 * a JSONArray or a JSONObject root. It then walks the table with next() and makes the same choice
 * again for each nested table. A JSONException from either direction is turned into a Lua error
 * carrying its message.
 */
package com.braneren;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaJson
{
	/**
	 * Recursive counterpart of getJSONObjectTable: nested objects and arrays are converted by
	 * those two methods, and the other values are fetched again through the typed getter that
	 * matches their class.
	 */
	private static LuaTable getJSONArrayTable(JSONArray json) throws JSONException
	{
		LuaTable retTable = new LuaTable();

		int len = json.length();

		Object jsonObj;

		// Lua sequences start at 1, so JSON index i is stored at key i+1. For example, [10,20]
		// becomes {[1]=10, [2]=20}. Any other value type, such as JSONObject.NULL, sets nothing,
		// so that index stays nil in the result.
		for (int i = 0; i < len; ++i) {
			jsonObj = json.get(i);

			if(jsonObj instanceof JSONObject) {
				retTable.set(i+1, getJSONObjectTable(json.getJSONObject(i)));
			} else if(jsonObj instanceof JSONArray) {
				retTable.set(i+1, getJSONArrayTable(json.getJSONArray(i)));
			} else if(jsonObj instanceof String) {
				retTable.set(i+1, json.getString(i));
			} else if(jsonObj instanceof Integer) {
				// Numbers arrive as Integer, Long or Double depending on how org.json parsed them,
				// and each is checked separately because the chain tests exact classes.
				retTable.set(i+1, LuaValue.valueOf(json.getInt(i)));
			} else if(jsonObj instanceof Boolean) {
				retTable.set(i+1, LuaValue.valueOf(json.getBoolean(i)));
			} else if(jsonObj instanceof Double) {
				retTable.set(i+1, LuaValue.valueOf(json.getDouble(i)));
			} else if(jsonObj instanceof Long) {
				retTable.set(i+1, LuaValue.valueOf(json.getLong(i)));
			}
		}

		return retTable;
	}

	/**
	 * Builds a table keyed by the JSON member names, using the same type dispatch as
	 * getJSONArrayTable, so {"a":[1]} becomes {a={[1]=1}}.
	 */
	private static LuaTable getJSONObjectTable(JSONObject json) throws JSONException
	{
		LuaTable retTable = new LuaTable();

		Object jsonObj;
		// getNames returns null for an object without keys
		String[] names = JSONObject.getNames(json);
		if(names == null) return retTable;
		for(String row : names)
		{
			jsonObj = json.get(row);

			if(jsonObj instanceof JSONObject) {
				retTable.set(row, getJSONObjectTable(json.getJSONObject(row)));
			} else if(jsonObj instanceof JSONArray) {
				retTable.set(row, getJSONArrayTable(json.getJSONArray(row)));
			} else if(jsonObj instanceof String) {
				retTable.set(row, json.getString(row));
			} else if(jsonObj instanceof Integer) {
				retTable.set(row, LuaValue.valueOf(json.getInt(row)));
			} else if(jsonObj instanceof Boolean) {
				retTable.set(row, LuaValue.valueOf(json.getBoolean(row)));
			} else if(jsonObj instanceof Double) {
				retTable.set(row, LuaValue.valueOf(json.getDouble(row)));
			} else if(jsonObj instanceof Long) {
				retTable.set(row, LuaValue.valueOf(json.getLong(row)));
			}
		}

		return retTable;
	}

	/**
	 * Only the first character chooses the parser, so text that starts with whitespace or is a
	 * bare value such as "5" or "true" gives an empty table instead of an error, and an empty
	 * string makes charAt throw StringIndexOutOfBoundsException.
	 */
	private static LuaTable decodeJSONToTable(String rawJson) throws JSONException
	{
		if(rawJson.charAt(0) == '[')
		{
			JSONArray json = new JSONArray(rawJson);
			return getJSONArrayTable(json);
		}
		else if(rawJson.charAt(0) == '{')
		{
			JSONObject json = new JSONObject(rawJson);
			return getJSONObjectTable(json);
		}

		return new LuaTable();
	}

	/**
	 * Walks every key with next() and returns false at the first key that is not a positive
	 * integer, and true once the keys run out. An empty table is therefore an array and encodes as
	 * [], {x=1} stops at "x", and {[1]="a",[5]="b"} passes even with the gap.
	 */
	private static boolean isArray(LuaValue ltbl)
	{
		LuaValue k = LuaValue.NIL;
		do
		{
			Varargs n = ltbl.next( k );
			if (!( k = n.arg1() ).isnil())
			{
				if(!k.isint() || Math.floor(k.todouble()) != k.toint() || k.toint() <= 0) return false;
			}
			else
			{
				return true;
			}
		}
		while ( true );
	}

	/**
	 * Writes each pair under the key's string form, so a numeric key 2 becomes "2". Every number
	 * is stored as a double, and values of any other type (functions, userdata) are stored as
	 * their toString text.
	 */
	private static JSONObject encodeLuaTable(LuaValue ltbl, JSONObject json) throws JSONException
	{
		LuaValue k = LuaValue.NIL;
		LuaValue v;
		for (;;)
		{
			Varargs n = ltbl.next( k );
			if (!( k = n.arg1() ).isnil())
			{
				v = n.arg(2);
				switch(v.type())
				{
					case LuaValue.TSTRING:
						json.put(k.toString(), v.toString());
						break;
					case LuaValue.TTABLE:
						if(isArray(v))
						{
							json.put(k.toString(), encodeLuaTable(v, new JSONArray()));
						}
						else
						{
							json.put(k.toString(), encodeLuaTable(v, new JSONObject()));
						}
						break;
					case LuaValue.TBOOLEAN:
						json.put(k.toString(), v.toboolean());
						break;
					case LuaValue.TNUMBER:
						json.put(k.toString(), v.todouble());
						break;
					default:
						json.put(k.toString(), v.toString());
						break;
				}
			}
			else
			{
				return json;
			}
		}
	}

	/**
	 * Appends values in the order next() returns them and drops the keys. This means
	 * {[1]="a",[5]="b"} becomes a two-element array, the same as {"a","b"}.
	 */
	private static JSONArray encodeLuaTable(LuaValue ltbl, JSONArray json) throws JSONException
	{
		LuaValue k = LuaValue.NIL;
		LuaValue v;
		for (;;)
		{
			Varargs n = ltbl.next( k );
			if (!( k = n.arg1() ).isnil())
			{
				v = n.arg(2);
				switch(v.type())
				{
					case LuaValue.TSTRING:
						json.put(v.toString());
						break;
					case LuaValue.TTABLE:
						if(isArray(v))
						{
							json.put(encodeLuaTable(v, new JSONArray()));
						}
						else
						{
							json.put(encodeLuaTable(v, new JSONObject()));
						}
						break;
					case LuaValue.TBOOLEAN:
						json.put(v.toboolean());
						break;
					case LuaValue.TNUMBER:
						json.put(v.todouble());
						break;
					default:
						json.put(v.toString());
						break;
				}
			}
			else
			{
				return json;
			}
		}
	}

	/**
	 * Builds the `json` table and sets it on Env, so scripts call json.Encode(tbl [, indent]) and
	 * json.Decode(text).
	 */
	public static void Init(LuaValue Env)
	{
		LuaTable json = new LuaTable();

		json.set( "Encode", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg )
			{
				try
				{
					LuaValue tbl = arg.checktable(1);
					// The optional second argument is the pretty-print indent passed to toString
					// and defaults to 4; checktable raises a Lua argument error if the first
					// argument is not a table.
					int indent = arg.optint(2, 4);
					if(isArray(tbl))
					{
						return LuaValue.valueOf(encodeLuaTable(tbl, new JSONArray()).toString(indent));
					}
					else
					{
						return LuaValue.valueOf(encodeLuaTable(tbl, new JSONObject()).toString(indent));
					}
				}
				catch(JSONException e)
				{
					return LuaValue.error(e.getLocalizedMessage());
				}
			}
		} );
		json.set( "Decode", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg )
			{
				try
				{
					// Returns a table even for input it does not recognise; only malformed JSON
					// that starts with [ or { reaches the catch.
					return decodeJSONToTable(arg.checkjstring(1));
				}
				catch(JSONException e)
				{
					return LuaValue.error(e.getLocalizedMessage());
				}
			}
		} );

		Env.set( "json", json );
	}
}
