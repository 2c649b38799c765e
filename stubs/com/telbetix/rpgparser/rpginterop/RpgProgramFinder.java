// Stand-in for the RPG interpreter's finder of programs, APIs and copies.
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;

/**
 * Finds sources by name; each method answers null for a name it does not know.
 */
public interface RpgProgramFinder {

    RpgProgram findRpgProgram(String name);

    Api findApi(ApiId apiId);

    ApiDescriptor findApiDescriptor(ApiId apiId);

    Copy findCopy(CopyId copyId);
}
