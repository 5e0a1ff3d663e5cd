/*
 * Tests how XMLReceiptReader builds receipt lines from a result element: ReceiptType picks a
 * template, and each {Name} in it is filled from the element's fields. setUp gives every test a
 * new temporary root holding the receipt properties and two templates, one for payments and one
 * for refunds.
 */
package valrorel.eft.cayan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorel.eft.common.EFTLink;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

class XMLReceiptReaderTest
{
    @TempDir
    Path root;

    private final XMLReceiptReader reader = new XMLReceiptReader("cayan_receipt.properties");

    @BeforeEach
    void setUp() throws Exception
    {
        System.setProperty("eftlink.root", root.toString());
        EFTLink.checkExists("cayan_receipt.properties");
        // {Missing} matches no field and comes out empty, so the second line reads Ref T1|.
        Files.writeString(root.resolve("cayan_payment_receipt.txt"), "SALE {AmountApproved}\nRef {Token}|{Missing}\n");
        // {Loyalty.Balance} reaches into the Loyalty child element for its Balance.
        Files.writeString(root.resolve("cayan_refund_receipt.txt"), "REFUND {Amount}\nBalance {Loyalty.Balance}\n");
    }

    @Test
    void receiptTypePicksTheTemplateAndFieldsComeFromTheResult() throws Exception
    {
        XMLElement sale = XMLFactory.createXMLElement(
            "<TransactionResult><Token>T1</Token><AmountApproved>12.34</AmountApproved></TransactionResult>");
        OPIParser.addChild(sale, "ReceiptType", "Customer");
        assertArrayEquals(new String[] { "SALE 12.34", "Ref T1|" }, reader.getReceipt(sale));

        XMLElement refund = XMLFactory.createXMLElement("result");
        OPIParser.addChild(refund, "ReceiptType", "Refund");
        OPIParser.addChild(refund, "Amount", "5.00");
        XMLElement loyalty = new XMLElement("Loyalty");
        OPIParser.addChild(loyalty, "Balance", "20.00");
        refund.addChild(loyalty);
        // The Loyalty child is passed, yet ReceiptType and Amount on its parent are still found,
        // so lookups are not limited to the element given.
        String[] lines = reader.getReceipt(loyalty);
        assertEquals("REFUND 5.00", lines[0]);
        assertEquals("Balance 20.00", lines[1]);
    }

    @Test
    void noResultNoReceiptTypeOrNoTemplateGivesNoReceipt() throws Exception
    {
        // A null result, no ReceiptType, and a type with no template each give null rather than
        // empty lines.
        assertNull(reader.getReceipt(null));
        assertNull(reader.getReceipt(XMLFactory.createXMLElement("result")));
        XMLElement unknown = XMLFactory.createXMLElement("result");
        OPIParser.addChild(unknown, "ReceiptType", "Unknown");
        assertNull(reader.getReceipt(unknown));
    }
}
