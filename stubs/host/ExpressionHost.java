// Stand-in for Appian: a command-line host that loads the functions named in appian-plugin.xml
// and calls one as an expression would, with the Secure Credentials Store read from a file.
package host;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

public class ExpressionHost {
  private static final Logger LOG = Logger.getLogger(ExpressionHost.class);

  /**
   * Calls a plug-in function and prints its result.
   *
   * @param args the function name, then its parameters in order
   * @throws Exception when the plug-in or the credentials file cannot be read
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      fail("Usage: <function name> [parameters...]");
    }
    Method function = findFunction(args[0]);
    Properties entries = new Properties();
    try (Reader reader = Files.newBufferedReader(
        Paths.get(System.getProperty("scs.file", "stubs/scs.properties")), StandardCharsets.UTF_8)) {
      entries.load(reader);
    }
    SecureCredentialsStore scs = new PropertiesSecureCredentialsStore(entries);

    Class<?>[] types = function.getParameterTypes();
    Object[] values = new Object[types.length];
    int next = 1;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == SecureCredentialsStore.class) {
        values[i] = scs;
      } else if (types[i] != TypeService.class && types[i] != ServiceContext.class) {
        if (next < args.length) {
          // Each value is passed as the command-line string, unlike Appian, which passes the value
          // as the parameter's declared type.
          values[i] = args[next++];
        } else if (function.getParameters()[i].getAnnotation(Parameter.class).required()) {
          fail("Missing a required parameter of " + function.getName());
        }
      }
    }

    try {
      System.out.println(function.invoke(function.getDeclaringClass().getDeclaredConstructor().newInstance(), values));
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (!(cause instanceof AppianException)) {
        throw e;
      }
      fail(cause.getMessage());
    }
  }

  private static Method findFunction(String name) throws Exception {
    try (InputStream in = ExpressionHost.class.getResourceAsStream("/appian-plugin.xml")) {
      NodeList functions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("function");
      for (int i = 0; i < functions.getLength(); i++) {
        String className = functions.item(i).getAttributes().getNamedItem("class").getNodeValue();
        LOG.debug("Loading function class " + className);
        for (Method method : Class.forName(className).getMethods()) {
          if (method.isAnnotationPresent(Function.class) && method.getName().equalsIgnoreCase(name)) {
            return method;
          }
        }
      }
    }
    fail("No function named " + name + " in appian-plugin.xml");
    return null;
  }

  private static void fail(String message) {
    System.err.println(message);
    System.exit(1);
  }
}
