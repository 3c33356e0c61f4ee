package billing;

/**
 * Stand-in for the SMS billing service, which is not available here. No payment is ever made:
 * pay always answers unpaid. The service page comes from the system property billing.serviceUrl,
 * by default a page on this machine.
 */
public class SmsBilling
{
  /**
   * Asks for a payment of price yuan for item id with fee code code; text is the offer shown to
   * the player. Returns true only when the payment went through.
   */
  public boolean pay(int price, int id, int code, String text)
  {
    System.out.println(new StringBuffer().append("billing: ").append(price).append(" yuan for item ").append(id)
        .append(", code ").append(code).append(": unpaid").toString());
    return false;
  }

  public String getServiceUrl()
  {
    String url = System.getProperty("billing.serviceUrl");
    return url != null ? url : "http://localhost/";
  }
}
