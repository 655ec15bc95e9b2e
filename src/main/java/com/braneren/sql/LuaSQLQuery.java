/*
 * Registers an SQLQuery metatable in Env._R for userdata that wraps a JDBC PreparedStatement, as
 * made by SQLDatabase:CreateQuery. Scripts bind parameters with SetString and SetInt, then run the
 * statement with Query, which sends rows to a callback from a new thread, or Update. The setters
 * and Update's worker lock the statement object. A parameter change made after Update returns
 * therefore waits until that executeUpdate has finished.
 */
package com.braneren.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaSQLQuery
{

	public static PreparedStatement getPreparedStatement(Varargs arg, int index)
	{
		return (PreparedStatement)arg.checkuserdata(index, PreparedStatement.class);
	}


	public static void Init(final LuaValue Env)
	{
		final LuaValue MetaTable = LuaValue.tableOf();
		Env.get("_R").set("SQLQuery", MetaTable);

		MetaTable.set("__index", MetaTable);
		
		MetaTable.set("__tostring", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg ) 
			{
		        PreparedStatement self = getPreparedStatement(arg,1);
				return valueOf(String.format("SQLQuery: %s", Integer.toHexString(self.hashCode())));
			}
		});
	    
	    // Runs the statement with whatever parameters are bound at the moment the thread executes.
	    // It passes the callback rows in the same shape as SQLDatabase:Query, or the partial rows
	    // plus the message on an SQLException.
	    MetaTable.set("Query", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg )
			{
				final PreparedStatement self = getPreparedStatement(arg,1);
				final LuaValue callback = arg.checkfunction(2);
				final LuaValue ret = new LuaTable();

				Thread query = new Thread()
				{
					public void run()
					{
						try (ResultSet rs = self.executeQuery())
						{
							ResultSetMetaData metaData = rs.getMetaData();
							int row = 0;
							while(rs.next())
							{
								LuaValue data = new LuaTable();

								for (int i = 0; i < metaData.getColumnCount(); ++i)
								{
									String dataVal = rs.getString(i+1);
									// wasNull must directly follow the getString for the same
									// column to tell SQL NULL from a real value.
									data.set(metaData.getColumnName(i+1), (rs.wasNull()) ? NIL : valueOf(dataVal));
								}
								ret.set(row+1, data);
								row++;
							}
							callback.call(ret);
						}
						catch(SQLException e)
						{
							callback.call(ret, valueOf(e.getMessage()));
						}
					}
				};
				query.start();
				return NIL;
			}
		} );
	    
	    MetaTable.set("Update", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg )
			{
				final PreparedStatement self = getPreparedStatement(arg,1);
				// Starts with zero permits, so acquire blocks until the worker has entered the
				// synchronized block and released one.
				final Semaphore holding = new Semaphore(0);
				
				// Update returns once the new thread holds the statement, before executeUpdate runs,
				// and no result reaches the caller. The setters wait for it, so it runs with the
				// parameters set before Update.
				Thread query = new Thread()
				{
					public void run()
					{
						synchronized(self)
						{
							holding.release();
							try
							{
								self.executeUpdate();
							}
							catch(SQLException e)
							{
								error(e.getMessage());
							}
						}
					}
				};
				
				query.start();
				// Uninterruptible, so an interrupt on the calling thread cannot return before the
				// worker holds the lock.
				holding.acquireUninterruptibly();
				return NIL;
			}
		} );
	    
		
	    // Positions are 1-based as in JDBC, so SetString(1, "x") binds the first "?" in the SQL.
	    MetaTable.set("SetString", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg )
			{
		        PreparedStatement self = getPreparedStatement(arg,1);
				int position = arg.checkint(2);
				String info = arg.checkjstring(3);
				try {
					synchronized(self) {
						self.setString(position,  info);
					}
				} catch (SQLException e) {
					error(e.getMessage());
				}
		        return NIL;
			}
		});
	    
	    // checkint raises a Lua argument error if either the position or the value is not a
	    // number.
	    MetaTable.set("SetInt", new VarArgFunction()
		{
			public Varargs invoke( Varargs arg )
			{
		        PreparedStatement self = getPreparedStatement(arg,1);
				int position = arg.checkint(2);
				int info = arg.checkint(3);
				try
				{
					synchronized(self)
					{
						self.setInt(position,  info);
					}
				}
				catch (SQLException e)
				{
					error(e.getMessage());
				}
		        return NIL;
			}
		});
	}
}
