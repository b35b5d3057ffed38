/*
 * Turns a password into the Base64 text of its AES encryption under one fixed key, and back again,
 * so decrypt(encrypt(s)) returns s. The empty string maps to itself in both directions, and any
 * cipher failure surfaces as the unchecked NetcoolError.
 */
package com.velvedex.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of passwords kept in properties files (server.props
 * security.admin.password): AES, written as Base64 text. The empty text stands for itself.
 */
public class Encrypt
{
    /**
     * AES accepts only 16, 24 or 32 key bytes, so changing this string's length makes init fail
     * and every call throw NetcoolError.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "velvedex.ncsm.k1".getBytes(StandardCharsets.UTF_8), "AES");

    public String encrypt(String plain)
    {
        if (plain.isEmpty())
            return "";
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String encrypted)
    {
        if (encrypted.isEmpty())
            return "";
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] input)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        }
        catch (Exception e)
        {
            throw new NetcoolError("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + ": " + e);
        }
    }
}
