// Stand-in for the shz core library: only what shz-spring calls.
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCAssign;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCNewClass;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

import java.util.function.Function;

/**
 * 构建语法树节点
 */
public final class MethodHelp {
    private final TreeMaker treeMaker;
    private final Names names;

    public MethodHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    /**
     * a.b.C.m
     */
    public JCExpression select(String path) {
        String[] split = path.split("\\.");
        JCExpression expr = ident(split[0]);
        for (int i = 1; i < split.length; i++) expr = treeMaker.Select(expr, names.fromString(split[i]));
        return expr;
    }

    public JCExpression ident(String name) {
        return treeMaker.Ident(names.fromString(name));
    }

    public JCMethodInvocation apply(String method, List<JCExpression> args) {
        return treeMaker.Apply(List.nil(), select(method), args);
    }

    public JCMethodInvocation apply(String method, String... argNames) {
        ListBuffer<JCExpression> list = new ListBuffer<>();
        for (String argName : argNames) list.append(ident(argName));
        return apply(method, list.toList());
    }

    public JCVariableDecl varDef(long flags, String name, String type, JCExpression init) {
        return varDef(flags, name, select(type), init);
    }

    public JCVariableDecl varDef(long flags, String name, JCExpression type, JCExpression init) {
        return treeMaker.VarDef(treeMaker.Modifiers(flags), names.fromString(name), type, init);
    }

    public JCNewClass newClass(String className, List<JCExpression> args) {
        return treeMaker.NewClass(null, List.nil(), select(className), args, null);
    }

    public JCBlock block(List<JCStatement> stats) {
        return treeMaker.Block(0, stats);
    }

    public JCAssign assign(String var, String method, List<JCExpression> args) {
        return treeMaker.Assign(ident(var), apply(method, args));
    }

    /**
     * "id", "title" -> 字面量(asString)或标识符
     */
    public List<JCExpression> analysisValue(String value, boolean asString) {
        ListBuffer<JCExpression> list = new ListBuffer<>();
        for (String s : value.split(",")) {
            s = s.replace("\"", "").trim();
            if (!s.isEmpty()) list.append(asString ? treeMaker.Literal(s) : select(s));
        }
        return list.toList();
    }

    /**
     * 将body的语句加入out,其中的return语句(不含lambda及内部类中的)替换为func的结果
     */
    public void visit(ListBuffer<JCStatement> out, JCBlock body, Function<JCStatement, JCStatement> func) {
        TreeTranslator translator = new TreeTranslator() {
            @Override
            public void visitReturn(JCTree.JCReturn tree) {
                result = func.apply(tree);
            }

            @Override
            public void visitLambda(JCTree.JCLambda tree) {
                result = tree;
            }

            @Override
            public void visitClassDef(JCTree.JCClassDecl tree) {
                result = tree;
            }
        };
        for (JCStatement stat : body.stats) out.append(translator.translate(stat));
    }
}
