/*
 * Exposes JDBC prepared statements to Lua through a metatable kept in the registry under
 * SQLiteQuery, so userdata wrapping a PreparedStatement with this metatable finds its methods
 * through __index. Each method first checks that argument 1 is such userdata. Parameters are bound
 * with the Set methods before Query or Update runs the statement. Query and Update return an SQL
 * failure as its message string, while the Set methods raise it as a Lua error.
 */
package com.braneren.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaSQLiteQuery {
    /**
     * Raises a Lua argument error unless argument i is userdata wrapping a
     * PreparedStatement.
     */
    public static PreparedStatement getPreparedStatement( Varargs arg, int i ) {
        return (PreparedStatement)arg.checkuserdata( i, PreparedStatement.class );
    }
    
    /**
     * Requires Env to hold a registry table under _R; each call builds a fresh metatable and
     * replaces any earlier SQLiteQuery entry.
     */
    public static void Init( LuaValue Env ) {
        LuaValue MetaTable = LuaValue.tableOf();
        
        Env.get( "_R" ).set( "SQLiteQuery", MetaTable );
        // Pointing __index at the metatable itself lets a call such as q:Query() find its function
        // there.
        MetaTable.set( "__index", MetaTable );
        
        MetaTable.set( "__tostring", new VarArgFunction() {
            public Varargs invoke( Varargs arg ) {
                PreparedStatement self = LuaSQLiteQuery.getPreparedStatement( arg, 1 );
                // Shows the identity hash in hex, for example SQLiteQuery: 1b6d3586, not the SQL
                // text.
                return LuaValue.valueOf( String.format( "SQLiteQuery: %s", Integer.toHexString( self.hashCode() ) ) );
            }
        });
        
        MetaTable.set( "Query", new VarArgFunction() {
            public Varargs invoke( Varargs arg ) {
                PreparedStatement self = LuaSQLiteQuery.getPreparedStatement( arg, 1 );
                
                LuaValue ret = new LuaTable();
                
                // try-with-resources closes the ResultSet on both the normal and the exception
                // path.
                try( ResultSet rs = self.executeQuery() ) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    // row counts from 0, so the first row lands at Lua index 1, and an empty
                    // result yields an empty table.
                    for( int row = 0; rs.next(); row++ )
                    {
                        LuaValue data = new LuaTable();
                        
                        for( int i = 0; i < metaData.getColumnCount(); i++ )
                        {
                            // JDBC columns are 1-based, hence i + 1; every value is fetched as a
                            // string, so an INTEGER 5 becomes "5".
                            String dataVal = rs.getString( i + 1 );
                            // wasNull must follow the getString it refers to; a SQL NULL stores
                            // nil, which leaves that key absent, and a repeated column name keeps
                            // the later column's value.
                            data.set( metaData.getColumnName( i + 1 ), rs.wasNull() ? LuaValue.NIL : LuaValue.valueOf( dataVal ) );
                        }
                        
                        ret.set( row + 1, data );
                    }
                    
                    return ret;
                } catch( SQLException e ) {
                    // Callers tell failure from success by the result's type: a string instead of
                    // a table.
                    return LuaValue.valueOf( e.getMessage() );
                }
            }
        });
        
        MetaTable.set( "Update", new VarArgFunction() {
            public Varargs invoke( Varargs arg ) {
                PreparedStatement self = LuaSQLiteQuery.getPreparedStatement( arg, 1 );

                try {
                    // The affected row count is discarded; success returns nil.
                    self.executeUpdate();
                } catch( SQLException e ) {
                    return LuaValue.valueOf( e.getMessage() );
                }
                
                return LuaValue.NIL;
            }
        });
        
        MetaTable.set( "SetString", new VarArgFunction() {
            public Varargs invoke( Varargs arg ) {
                PreparedStatement self = LuaSQLiteQuery.getPreparedStatement( arg, 1 );
                int position = arg.checkint( 2 );
                String info = arg.checkjstring( 3 );
                try {
                    self.setString( position, info );
                } catch( SQLException e ) {
                    // error() throws a LuaError, so a bad placeholder index aborts the calling
                    // script.
                    error( e.getMessage() );
                }
                
                return LuaValue.NIL;
            }
        });
        
        MetaTable.set( "SetInt", new VarArgFunction() {
            public Varargs invoke( Varargs arg ) {
                PreparedStatement self = LuaSQLiteQuery.getPreparedStatement( arg, 1 );
                int position = arg.checkint( 2 );
                int info = arg.checkint( 3 );
                try {
                    self.setInt( position, info );
                } catch( SQLException e ) {
                    error( e.getMessage() );
                }
                
                return LuaValue.NIL;
            }
        });
        
        MetaTable.set( "SetLong", new VarArgFunction() {
            public Varargs invoke( Varargs arg ) {
                PreparedStatement self = LuaSQLiteQuery.getPreparedStatement( arg, 1 );
                int position = arg.checkint( 2 );
                long info = arg.checklong( 3 );
                try {
                    self.setLong( position, info );
                } catch( SQLException e ) {
                    error( e.getMessage() );
                }
                
                return LuaValue.NIL;
            }
        });
    }
}
